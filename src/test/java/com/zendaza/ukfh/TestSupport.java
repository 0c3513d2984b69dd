package com.zendaza.ukfh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import a.b.c.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the stub server's port, waiting for background work, a signed-in user. */
public final class TestSupport {

    /** The port of R.string.server_url, where the app looks for its server. */
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds: network, Bluetooth and file work runs on
     * other threads and posts its results to the main thread.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One call to the stub server, as the app makes it (form body); returns the JSON reply. */
    public static JSONObject call(String path, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return new JSONObject(body.toString("UTF-8"));
        }
    }

    /** Puts a file on the stub's cloud storage under key, served at BASE + "files/" + key. */
    public static void putFile(String key, byte[] data) throws Exception {
        String token = call("api/userapp/qiniu.jsp", "action", "getUploadToken").getString("token");
        String boundary = "part" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"token", token}, {"key", key}, {"file", null}};
        for (String[] field : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(field[1] != null ? field[1].getBytes(StandardCharsets.UTF_8) : data);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(BASE).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        if (c.getResponseCode() != 200) {
            throw new AssertionError("upload of " + key + ": HTTP " + c.getResponseCode());
        }
    }

    /**
     * Registers the account on the stub server and stores it as the signed-in user, as the login
     * screen does, with the due date daysAhead days from today.
     */
    public static User signIn(String username, String password, int daysAhead) throws Exception {
        long expect = System.currentTimeMillis() / 1000 + daysAhead * 86400L;
        JSONObject reply = call("api/userapp/login.jsp", "action", "userRegister", "username", username,
                "password", password, "expect_date", String.valueOf(expect));
        User user = new User(RuntimeEnvironment.getApplication());
        user.userId = reply.getString("userid");
        user.username = username;
        user.mobile = reply.optString("mem_mobile");
        user.email = reply.optString("mem_email");
        user.expectDate = expect * 1000L;
        user.weight = 55;
        user.height = 155;
        user.versionCode = 1;
        user.save();
        return user;
    }
}
