package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    /** Long-presses a picture on the user's profile and answers the picker with a 37 x 23 image, or cancels it. */
    private static void upload(String username, int pictureId, boolean pick) throws Exception {
        MyProfileActivity profile = MyProfileActivityTest.open(username);
        // The long press starts the upload screen, and its intent is passed unchanged to the
        // UploadImageActivity built here.
        profile.findViewById(pictureId).performLongClick();
        UploadImageActivity upload = Robolectric.buildActivity(UploadImageActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());

        Intent picked = null;
        if (pick) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", png);
            Uri uri = Uri.parse("content://gallery.example/picked/" + pictureId);
            // Registers the PNG bytes under a content Uri with the shadow content resolver, so
            // reading that Uri from the upload screen yields them. The pictureId in the path gives
            // each slot its own Uri.
            shadowOf(upload.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            picked = new Intent().setData(uri);
        }
        // Delivers the answer to the request just started. A cancellation sends RESULT_CANCELED
        // and no data.
        shadowOf(upload).receiveResult(picker, pick ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
        Backend.idleUntil(upload::isFinishing);
        assertEquals(MyProfileActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
    }

    private static JSONObject imageTypes(String username) throws Exception {
        // Takes the first object of the "imageTypes" array, whose "imageN" keys hold each slot's
        // stored ending or JSON null.
        return new JSONObject(Backend.post("get_image_types.php", "username", username)).getJSONArray("imageTypes").getJSONObject(0);
    }

    /** Waits until the view shows the uploaded 37 x 23 picture rather than the placeholder. */
    private static void showsUpload(Activity activity, int id) throws Exception {
        ImageView view = activity.findViewById(id);
        Backend.idleUntil(() -> {
            Drawable shown = view.getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 37
                    && ((BitmapDrawable) shown).getBitmap().getHeight() == 23;
        });
    }

    @Test
    public void aPickedImageIsStoredAndShownOnTheProfilesAndTheMainMenu() throws Exception {
        String username = Backend.addUser("secret1", "F", "30", "Ana");
        upload(username, R.id.mainImage, true);
        // A PNG was picked but ".jpg" is expected, so the stored ending does not follow the picked
        // file's format.
        assertEquals(".jpg", imageTypes(username).getString("image1"));
        showsUpload(MyProfileActivityTest.open(username), R.id.mainImage);

        Intent start = new Intent().putExtra("USERNAME", username).putExtra("LANGUAGE", "ENGLISH");
        showsUpload(Robolectric.buildActivity(MainMenuActivity.class, start).setup().get(), R.id.mainMenuImageView);
        // Another user viewing the same profile must also see the upload as the main picture.
        Intent other = new Intent().putExtra("USERNAME", "viewer").putExtra("TARGETUSER", username).putExtra("LANGUAGE", "ENGLISH");
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class, other).setup().get();
        showsUpload(profile, R.id.mainPicImageView);

        // Tapping the first thumbnail swaps it with the main picture. The thumbnail then shows the
        // 37 x 23 upload, and the main view shows a bitmap of a different width.
        profile.findViewById(R.id.viewProfileImg1).performClick();
        showsUpload(profile, R.id.viewProfileImg1);
        assertEquals(false, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.mainPicImageView)).getDrawable()).getBitmap().getWidth() == 37);
    }

    @Test
    public void aPictureThatIsNoImageLeavesTheMainMenuUsable() throws Exception {
        String username = Backend.addUser("secret1", "F", "30", "Ana");
        // Posts this fixed base64 payload directly as image 1 with ending ".jpg", skipping the
        // picker.
        Backend.post("upload_image.php", "username", username, "imageNumber", "1", "ending", ".jpg", "image", "bm90IGFuIGltYWdl");
        // With invalid image data disallowed, Robolectric's BitmapFactory fails on bytes it cannot
        // decode instead of returning a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Intent start = new Intent().putExtra("USERNAME", username).putExtra("LANGUAGE", "ENGLISH");
        Robolectric.buildActivity(MainMenuActivity.class, start).setup();
        // Main menu setup must have shown a dialog, since getLatestDialog is dereferenced here.
        // The test passes once that dialog is no longer showing after the decode.
        Backend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aThumbnailIsStoredUnderItsNumber() throws Exception {
        String username = Backend.addUser("secret1", "F", "30", "Ana");
        // An upload into R.id.image1 is stored as slot "image2" and leaves "image1" null, so
        // thumbnail n maps to slot n + 1.
        upload(username, R.id.image1, true);
        JSONObject types = imageTypes(username);
        assertEquals(".jpg", types.getString("image2"));
        assertEquals(true, types.isNull("image1"));
        showsUpload(MyProfileActivityTest.open(username), R.id.image1);
    }

    @Test
    public void aCancelledPickStoresNothing() throws Exception {
        String username = Backend.addUser("secret1", "F", "30", "Ana");
        upload(username, R.id.mainImage, false);
        JSONObject types = imageTypes(username);
        // Checks slots 1 through 5; after a cancelled pick each one must be null.
        for (int i = 1; i <= 5; i++) {
            assertEquals(true, types.isNull("image" + i));
        }
    }
}
