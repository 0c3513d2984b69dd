/*
 * Tests the settings screen with Robolectric, against a stub server that is started before each
 * test and stopped after it. The first test puts a 2048-byte file in the cache. It then checks the
 * shutdown-time picker, the auto-upload switch and cache clearing, and checks that a newly
 * launched screen reads the stored values back. The second test stacks home, the profile menu and
 * settings for a signed-in user. It confirms the log-out dialog and checks that all three close,
 * the login fragment starts and the stored user id is empty.
 */
package com.zendaza.ukfh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import a.b.c.User;

import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

/** Settings (code 104), opened from the profile menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set in setUp and stopped in tearDown, so each test gets its own server on the same port.
     */
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences of the application; the assertions read the keys the screen writes
     * here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        server = StubServer.start(TestSupport.PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the container with an intent carrying the fragment code, and drives it through
     * setup() to a resumed activity.
     */
    private static Activity launch(int frag) {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(ContainerActivity.class, ContainerActivity.newIntent(app, frag)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void shutdownTimeAutoUploadAndCache() throws Exception {
        File cached = new File(app.getCacheDir(), "old.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 2048 zero bytes, which the cache line shows as "2.0KB" (2048 / 1024).
            out.write(new byte[2048]);
        }
        Activity settings = launch(ContainerActivity.FRAG_SETTINGS);
        assertEquals("2", text(settings, R.id.tv_shutdown_time));
        assertEquals("2.0KB", text(settings, R.id.tv_cache));

        // Ten choices, 1 to 10 minutes; the fifth stores 5.
        settings.findViewById(R.id.layout_shutdown).performClick();
        // The latest dialog is the picker that the click just opened.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(10, items.getAdapter().getCount());
        assertEquals("1 " + app.getString(R.string.unit_min), items.getAdapter().getItem(0));
        assertEquals("10 " + app.getString(R.string.unit_mins), items.getAdapter().getItem(9));
        // Position 4 is the fifth item, "5 mins", so both the label and the stored value become 5.
        items.performItemClick(null, 4, 4);
        assertEquals("5", text(settings, R.id.tv_shutdown_time));
        // The default of 0 makes a missing key fail rather than pass.
        assertEquals(5, prefs.getInt("SHUTDOWN_TIME", 0));

        SwitchCompat upload = settings.findViewById(R.id.switchCompat);
        // WIFI_AUTO_UPLOAD is unset, so the switch starts off and one click stores true.
        assertFalse(upload.isChecked());
        upload.performClick();
        assertTrue(prefs.getBoolean("WIFI_AUTO_UPLOAD", false));

        settings.findViewById(R.id.layout_clear_cache).performClick();
        assertFalse(cached.exists());
        assertEquals("", text(settings, R.id.tv_cache));

        // Opened again, the screen shows what was stored.
        Activity again = launch(ContainerActivity.FRAG_SETTINGS);
        // A new activity instance, so these values can only come from the stored preferences.
        assertEquals("5", text(again, R.id.tv_shutdown_time));
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchCompat)).isChecked());
    }

    /** Log out: home and the profile menu close, the user is forgotten and login shows. */
    @Test
    public void logOutClosesHomeAndProfileAndShowsLogin() throws Exception {
        // Registers with the stub server and saves the user with a due date 100 days ahead, so
        // log-out has a user to clear.
        TestSupport.signIn("out@example.com", "secret1", 100);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity mine = launch(ContainerActivity.FRAG_MINE);
        Activity settings = launch(ContainerActivity.FRAG_SETTINGS);

        settings.findViewById(R.id.layout_change_account).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.set_out_msg),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread, so finishing and the login start happen before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent login = shadowOf(settings).getNextStartedActivity();
        // The default of -1 fails the check if the started intent carries no fragment extra.
        assertEquals(ContainerActivity.FRAG_LOGIN, login.getIntExtra(ContainerActivity.EXTRA_FRAG, -1));
        assertTrue(settings.isFinishing());
        assertTrue(mine.isFinishing());
        assertTrue(home.isFinishing());
        assertEquals("", new User(app).userId);
        // versionCode still reads 1, the value signIn stored.
        assertEquals(1, new User(app).versionCode);
    }
}
