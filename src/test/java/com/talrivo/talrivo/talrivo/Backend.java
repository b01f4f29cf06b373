package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Test helper: talks to the stand-in backend (stubs/StubServer.java) and waits for the app's background work. */
final class Backend {

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    interface Step {
        void run() throws Exception;
    }

    static String newUsername() {
        return "user" + COUNT.incrementAndGet() + "x" + (System.nanoTime() % 1000000);
    }

    static String post(String call, String... namesAndValues) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                break;
            } catch (Exception notYetUp) {
                if (System.currentTimeMillis() > end) {
                    throw notYetUp;
                }
                Thread.sleep(200);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://backend.example/MM/" + call).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Adds a user as registration does, with a secret question; returns the username. */
    static String addUser(String password, String sex, String age, String firstName) throws Exception {
        String username = newUsername();
        post("add_user.php", "firstName", firstName, "lastName", "Lopez", "email", username + "@mail.example", "city", "Monterrey",
                "sex", sex, "age", age, "username", username, "password", password, "deviceSerial", "serial");
        post("register_image_types.php", "username", username);
        post("add_secret_question.php", "userName", username, "secretQuestion", "Favorite color", "secretAnswer", "blue");
        return username;
    }

    /** The stored account, or null for an unknown user. */
    static JSONObject account(String username) throws Exception {
        JSONObject reply = new JSONObject(post("get_account_info.php", "username", username));
        return reply.getJSONArray("info").length() == 0 ? null : reply.getJSONArray("info").getJSONObject(0);
    }

    /** Runs the action while the app's calls to the named script find no server, as when the network is down. */
    static void cutOff(String call, Step action) throws Exception {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPath().endsWith("/" + call) ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9))) : DIRECT.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            action.run();
        } finally {
            ProxySelector.setDefault(DIRECT);
        }
    }

    /** Runs the main looper until the condition holds, as the app's background tasks finish; a throw counts as not yet. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }
}
