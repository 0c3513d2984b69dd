package com.zendaza.ukfh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import a.b.c.User;

import com.zendaza.ukfh.activity.MainActivity;
import com.zendaza.ukfh.db.DBManager;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.fragment.FHNotMonitorFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.device.Sp102Device;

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

    /**
     * Stores the device as bound, as the bind screen does, and readies the phone for monitoring:
     * Bluetooth on, media info for the alarm sound.
     */
    public static void bind(Sp102Device device) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEVICE_NAME", device.getName())
                .putString("DEVICE_MAC", device.getAddress()).apply();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                + app.getPackageName() + "/" + R.raw.alarm)), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Opens the monitoring screen as a signed-in user (due in 13 to 40 weeks) with this device bound
     * would: home screen, "monitor", the week tips dialog. Returns once the app holds the link.
     */
    public static MainActivity openMonitor(Sp102Device device) {
        bind(device);
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class))
                .setup().get();
        activity.findViewById(R.id.tv_monitor).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the link to the device", device::isConnected);
        return activity;
    }

    /**
     * On the open monitoring screen: start, one data frame per rate from the device, stop, save.
     * Returns the record the save stored.
     */
    public static FH record(MainActivity activity, Sp102Device device, int[] rates, int... movementAt) {
        activity.findViewById(R.id.tv_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        device.sendFrames(rates, movementAt);
        long values = Arrays.stream(rates).filter(rate -> rate != Sp102Device.NO_RATE).count();
        String end = String.format(Locale.getDefault(), "%02d:%02d", values / 60, values % 60);
        TextView time = activity.findViewById(R.id.tv_time);
        waitFor("the last value", () -> time.getText().toString().equals(end));
        activity.findViewById(R.id.tv_stop).performClick();
        activity.findViewById(R.id.tv_save).performClick();
        waitFor("the save", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof FHNotMonitorFragment);
        return savedRecord();
    }

    /** The signed-in user's latest record in the database. */
    public static FH savedRecord() {
        Context app = RuntimeEnvironment.getApplication();
        return DBManager.queryFHList(app, Integer.parseInt(new User(app).userId), 0, Long.MAX_VALUE).get(0);
    }
}
