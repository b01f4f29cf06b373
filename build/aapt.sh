#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin) before compiling: unpacks the AARs that maven-dependency-plugin
# copied (their classes where javac and the tests see them, their res/ for aapt), then has Debian's
# aapt make R and the resource apk that Robolectric loads.
# Usage: build/aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
mkdir -p "$1"
out=$(cd "$1" && pwd)
framework=$2
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=()
while IFS= read -r aar; do
    name=$(echo "${aar#$out/aars/}" | tr / _)
    dir="$out/aar/${name%.aar}"
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar" classes.jar 'res/*' 2>/dev/null || true)
    dest="$out/classes"
    case "$aar" in */androidx/test/*) dest="$out/test-classes" ;; esac
    if [ -f "$dir/classes.jar" ]; then (cd "$dest" && unzip -qo "$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done < <(find "$out/aars" -name '*.aar' | sort)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:com.bumptech.glide:de.hdodenhof.circleimageview \
    -J "$out/generated-sources/r" -F "$out/resources.apk"
echo "android_resource_apk=$out/resources.apk" > "$out/test-classes/com/android/tools/test_config.properties"
