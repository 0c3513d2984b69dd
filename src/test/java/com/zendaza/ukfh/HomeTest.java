/*
 * Exercises MainActivity, the home screen, against a StubServer started and stopped around each
 * test. It checks the pregnancy-week title and the header icons, the update offer and its download
 * link, and how back and history behave while an SP-102 is monitoring. Navigation is checked
 * through the intents Robolectric records: frag checks that the target is ContainerActivity and
 * reads its fragment extra. back sends the key pair and then idles the main looper, so any dialog
 * it opens exists before the test asserts on it.
 */
package com.zendaza.ukfh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import a.b.c.manager.BtSppManager;

import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.MainActivity;
import com.zendaza.ukfh.fragment.FHMonitorFragment;
import com.zendaza.ukfh.fragment.FHNotMonitorFragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.device.ShadowSp102BluetoothDevice;
import stub.device.Sp102Device;
import stub.server.StubServer;

/** The home screen (MainActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSp102BluetoothDevice.class)
public class HomeTest {

    /**
     * A new server for each test, bound in setUp and released in tearDown.
     */
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = StubServer.start(TestSupport.PORT);
        // utilcodex keeps the application it first saw; a phone has one per process, Robolectric
        // a new one per test.
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String title(Activity home) {
        return ((TextView) home.findViewById(R.id.header_title)).getText().toString();
    }

    /** A press of the back key, down and up, as the phone delivers it. */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling runs the work the key press posts, such as showing a dialog or swapping a
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int frag(Intent intent) {
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        // Gives -1 when the intent carries no fragment extra.
        return intent.getIntExtra(ContainerActivity.EXTRA_FRAG, -1);
    }

    /** Due date 100 days ahead: day 180 of 280, week 25 day 5; the header icons open profile and history. */
    @Test
    public void titleShowsPregnancyWeekAndHeaderOpensProfileAndHistory() throws Exception {
        TestSupport.signIn("home1@example.com", "secret1", 100);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("25 weeks 5 days", title(home));
        // The same 180 days is kept in a static field on MainActivity.
        assertEquals(180, MainActivity.pregnancyDays);

        // The permission request runs through utilcodex's own activity, which asks the system.
        Intent request = shadowOf(home).getNextStartedActivity();
        assertEquals(UtilsTransActivity.class.getName(), request.getComponent().getClassName());
        // Building the utilcodex activity from that intent makes it issue the system permission
        // request checked next.
        Activity trans = Robolectric.buildActivity(UtilsTransActivity.class, request).setup().get();
        assertTrue(Arrays.asList(shadowOf(trans).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.RECORD_AUDIO));

        home.findViewById(R.id.header_left0).performClick();
        assertEquals(ContainerActivity.FRAG_MINE, frag(shadowOf(home).getNextStartedActivity()));
        home.findViewById(R.id.header_right0).performClick();
        assertEquals(ContainerActivity.FRAG_HISTORY_LIST_NEW, frag(shadowOf(home).getNextStartedActivity()));
    }

    /** The update check offers the stub's newer version; "Update" opens its download link. */
    @Test
    public void updateCheckOffersNewerVersion() throws Exception {
        // Set before the screen is built, because the update check runs as the screen starts.
        server.setLatestVersion(2);
        TestSupport.signIn("home2@example.com", "secret1", 100);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The version reply arrives asynchronously, so the test waits for a showing AlertDialog.
        TestSupport.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.base_update_message, "1.1"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent view = null;
        // Drains every started activity, the permission request included, and keeps the last
        // ACTION_VIEW intent.
        for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
            view = Intent.ACTION_VIEW.equals(i.getAction()) ? i : view;
        }
        assertEquals(Uri.parse(server.baseUrl() + "files/ukfh.apk"), view.getData());
    }

    /**
     * With a bound SP-102, monitoring connects; while connected the history icon only explains
     * itself, back asks whether to run in the background or stop, and stopping frees the history.
     */
    @Test
    public void backWhileMonitoringAsksToStopAndHistoryWaitsForIt() throws Exception {
        TestSupport.signIn("home3@example.com", "secret1", 100);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new Sp102Device("SP-102 0003", "00:11:22:33:44:03", 1, 2);
        // The same preference keys the bind screen saves the device under; commit writes them
        // synchronously before the screen reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEVICE_NAME", "SP-102 0003").putString("DEVICE_MAC", "00:11:22:33:44:03").commit();
        // Registers a duration for the alarm sound so the shadow MediaPlayer can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                + app.getPackageName() + "/" + R.raw.alarm)), new ShadowMediaPlayer.MediaInfo(500, 0));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Back on the not-monitoring screen asks nothing, and home stays.
        back(home);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(home.isFinishing());

        // Week 26: the finding tips come first, then monitoring starts and connects.
        home.findViewById(R.id.tv_monitor).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitFor("the connection", () -> BtSppManager.getInstance(app).getState() == 4);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FHMonitorFragment);

        // Empties the queue so the null check after the history click sees only what that click
        // started.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop the permission request
        }
        home.findViewById(R.id.header_right0).performClick();
        assertEquals(app.getString(R.string.connected_see_history_tips), ShadowToast.getTextOfLatestToast());
        // While connected, history shows a toast and starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        back(home);
        // Back while monitoring keeps the activity and asks instead; the positive button keeps
        // monitoring in the background and the negative one stops it.
        assertFalse(home.isFinishing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_index_back_msg),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.running_background), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FHNotMonitorFragment);
        // Stopping brings the shared BtSppManager's state back to 0, and history opens normally
        // again.
        assertEquals(0, BtSppManager.getInstance(app).getState());
        home.findViewById(R.id.header_right0).performClick();
        assertEquals(ContainerActivity.FRAG_HISTORY_LIST_NEW, frag(shadowOf(home).getNextStartedActivity()));
    }
}
