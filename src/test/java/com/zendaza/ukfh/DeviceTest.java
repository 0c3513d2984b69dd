/*
 * Drives the app's device flows under Robolectric, with Sp102Device as a shadowed Bluetooth SP-102
 * and one StubServer shared by the whole class. The flows are binding from the search screen, the
 * not-monitoring and monitoring screens in MainActivity, recording, saving, replay and retry, and
 * the battery, lost-link and charging events. Each test signs in through TestSupport, builds its
 * device and opens a screen; it then polls with waitFor, because device bytes and server replies
 * arrive asynchronously, and uses idle to run queued main-looper work. Sound written to any
 * AudioTrack goes into sound through soundListener, which stopListening removes after each test
 * together with the MediaPlayer create listener.
 */
package com.zendaza.ukfh;

import static com.zendaza.ukfh.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.unicare.sdk.library.Unicare;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.MainActivity;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.fragment.FHMonitorFragment;
import com.zendaza.ukfh.fragment.FHNotMonitorFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stub.device.ShadowSp102BluetoothDevice;
import stub.device.Sp102Device;
import stub.server.StubServer;

/** Binding a device, the not-monitoring screen, monitoring, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSp102BluetoothDevice.class)
public class DeviceTest {

    /**
     * Static so one server, started before the first test and stopped after the last, serves the
     * whole class.
     */
    private static StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collects every byte written to an AudioTrack while soundListener is registered; the tests
     * read its size or contents while more sound may still arrive.
     */
    private final ByteArrayOutputStream sound = new ByteArrayOutputStream();
    /**
     * Locks sound, the same monitor that ByteArrayOutputStream's own synchronized size and
     * toByteArray use.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener soundListener = (track, bytes, format) -> {
        synchronized (sound) {
            sound.write(bytes, 0, bytes.length);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(TestSupport.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void stopListening() {
        // Removes the listeners so sound and player callbacks from one test do not reach the next.
        ShadowAudioTrack.removeAudioDataListener(soundListener);
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void bindListsEachSp102OnceAndSavesTheDeviceAfterARetriedConnect() throws Exception {
        TestSupport.signIn("13900000001", "secret1", 65);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The last two arguments end up as the saved version: 3 and 14 give "3.14".
        Sp102Device device = new Sp102Device("SP-102 0007", "00:11:22:33:44:07", 3, 14);
        Sp102Device headset = new Sp102Device("HC-05", "00:11:22:33:44:08", 1, 1);
        Activity activity = Robolectric.buildActivity(ContainerActivity.class,
                ContainerActivity.newIntent(app, ContainerActivity.FRAG_SEARCH_DEVICE)).setup().get();
        // The first sighting returns true. The headset's name is not SP-102, and the repeat
        // sighting of the same device must not add a second row, so the list holds one entry.
        assertTrue(device.found());
        headset.found();
        device.found();
        // Ends the scan; idle then lets the list adapter pick up the results.
        Sp102Device.finishDiscovery();
        idle();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SP-102 0007", ((BluetoothDevice) list.getAdapter().getItem(0)).getName());

        // The first connect is refused so the failure dialog appears; lifting the refusal before
        // the positive button makes the retry succeed.
        device.setRefuseConnect(true);
        list.performItemClick(null, 0, 0);
        waitFor("the connect failure", () -> message().equals(app.getString(R.string.device_connect_failture)));
        device.setRefuseConnect(false);
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // The search screen finishes only once the handshake is done, and only then are name, MAC
        // and version stored.
        waitFor("the handshake", activity::isFinishing);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("SP-102 0007", prefs.getString("DEVICE_NAME", ""));
        assertEquals("00:11:22:33:44:07", prefs.getString("DEVICE_MAC", ""));
        assertEquals("3.14", prefs.getString("DEVICE_VERSION", ""));
    }

    @Test
    public void notMonitoringScreenShowsTheDeviceAndOpensBindingOrMonitoring() throws Exception {
        // 65 days to the due date gives 280 - 65 = 215 days pregnant.
        TestSupport.signIn("13900000002", "secret1", 65);     // day 215: week 31
        Sp102Device device = new Sp102Device("SP-102 0008", "00:11:22:33:44:09", 1, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity activity = controller.get();
        // Drops activities started while the screen was set up, so the next read is the one the
        // click starts.
        shadowOf(activity).clearNextStartedActivities();
        // With no bound device the device row is invisible, and monitor opens the search screen
        // instead.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_bind).getVisibility());
        activity.findViewById(R.id.tv_monitor).performClick();
        assertEquals(ContainerActivity.FRAG_SEARCH_DEVICE, shadowOf(activity).getNextStartedActivity()
                .getIntExtra(ContainerActivity.EXTRA_FRAG, -1));

        TestSupport.bind(device);
        // Pausing and resuming makes the screen read the newly bound device again, as on returning
        // from the bind screen.
        controller.pause().resume();        // back from the bind screen
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bind).getVisibility());
        assertEquals("SP-102 0008", text(activity, R.id.tv_device_name));
        activity.findViewById(R.id.tv_change).performClick();
        assertEquals(ContainerActivity.FRAG_SEARCH_DEVICE, shadowOf(activity).getNextStartedActivity()
                .getIntExtra(ContainerActivity.EXTRA_FRAG, -1));

        // With a device bound, monitor first shows the finding tips; only their positive button
        // swaps in FHMonitorFragment and starts the link.
        activity.findViewById(R.id.tv_monitor).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.find_fh_tips_name1),
                ((TextView) tips.findViewById(R.id.tv_name)).getText().toString());
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(container(activity) instanceof FHMonitorFragment);
        waitFor("the link to the device", device::isConnected);
    }

    @Test
    public void monitorShowsLiveDataAndSavesTheRecordingWithItsFiguresAndWav() throws Exception {
        TestSupport.signIn("13900000003", "secret1", 65);
        Sp102Device device = new Sp102Device("SP-102 0009", "00:11:22:33:44:10", 1, 0);
        ShadowAudioTrack.addAudioDataListener(soundListener);
        MainActivity activity = TestSupport.openMonitor(device);
        LineChart chart = activity.findViewById(R.id.lineChartView);
        int[] before = new int[60];
        Arrays.fill(before, 138);
        device.sendFrames(before, 5);
        // waitFor passes once the chart's newest point is 138; last returns -1 while the chart has
        // no data yet.
        waitFor("the live heart rate on the chart", () -> last(chart) == 138);
        assertEquals("138", text(activity, R.id.tv_fh));
        assertEquals("0", text(activity, R.id.tv_fm));     // movements count from "start" on
        waitFor("the sound on the audio track", () -> sound.size() >= 1024);

        // 21 minutes around 140: two accelerations, three decelerations, a small rise and fall,
        // two runs of 250 (out of range) and a gap of 0
        int[] rates = new int[1260];
        Arrays.fill(rates, 140);
        // 30 seconds at 170 from seconds 100 and 400; the lines below add runs of 110, 152, 128,
        // 250 and 0 in the same way.
        fill(rates, 170, 30, 100, 400);
        fill(rates, 110, 20, 220, 520, 700);
        fill(rates, 152, 12, 850);
        fill(rates, 128, 12, 950);
        fill(rates, 250, 10, 300, 1000);
        fill(rates, 0, 10, 600);
        // Records the rates while sending movements at seconds 50, 100 and 500; 100 is only 50
        // seconds after 50, inside the 3-minute window, so it is not counted.
        FH row = TestSupport.record(activity, device, rates, 50, 100, 500);

        assertEquals(2, device.shutdownMinutes());
        // Matches the 280 - 65 days of the sign-in above.
        assertEquals(215, row.getPregnancyDays());
        // One value per second: 1260 values span 1260 between the start and end timestamps.
        assertEquals(1260, row.getEndTimestamp() - row.getStartTimestamp());
        assertEquals(2, row.getMovement());     // at most one per 3 minutes: 50 and 500 count
        // the centres of the 11-value windows within 40..220: the rises and falls even out
        assertEquals(140, row.getFhAvg());
        // 1260 values meet the 1200-value minimum for analysis, so the nine stored figures must
        // equal Unicare.unicareFH on the same rates, in this order.
        assertArrayEquals(Unicare.unicareFH(rates), new int[]{row.getFhBaseline(), row.getAmplitudeVariation(),
                row.getCyclicVariation(), row.getAccelerate(), row.getSmallAcceleration(), row.getSlowDown(),
                row.getSvd(), row.getMvd(), row.getTotalScore()});

        File files = new File(Environment.getExternalStorageDirectory(), "FH/files");
        // Both files are named after the user id and the start timestamp; the .data file keeps
        // more than 20 bytes per value.
        String name = row.getUserId() + "-" + row.getStartTimestamp();
        assertTrue(new File(files, name + ".data").length() > 1260 * 20);
        byte[] wav = Files.readAllBytes(new File(files, name + ".wav").toPath());
        // The .wav must carry a 44-byte little-endian RIFF header, checked field by field at fixed
        // offsets.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its first 8 bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));        // PCM
        assertEquals(1, header.getShort(22));        // mono
        assertEquals(4000, header.getInt(24));       // samples per second
        // 4000 samples per second × 1 channel × 1 byte per 8-bit sample = 4000 bytes per second,
        // and a block of 1 byte.
        assertEquals(4000, header.getInt(28));       // bytes per second
        assertEquals(1, header.getShort(32));
        assertEquals(8, header.getShort(34));        // bits per sample
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        // The data chunk size counts everything after the 44 header bytes.
        assertEquals(wav.length - 44, header.getInt(40));
        assertTrue(wav.length - 44 > 1000 * 20);
        // the device's 250 Hz tone, 16 samples a period, with no frame byte slipped in
        for (int i = 44; i + 16 < wav.length; i++) {
            assertEquals(wav[i], wav[i + 16]);
        }
    }

    @Test
    public void framesSplitAcrossChunksAreDecodedAndChargingStopsTheRecording() throws Exception {
        TestSupport.signIn("13900000004", "secret1", 65);
        Sp102Device device = new Sp102Device("SP-102 0010", "00:11:22:33:44:11", 1, 0);
        // Every read then returns a single byte, so the app must put frames back together across
        // reads.
        device.setChunkSize(1);     // the handshake, every frame and the charging frame come byte by byte
        MainActivity activity = TestSupport.openMonitor(device);
        activity.findViewById(R.id.tv_start).performClick();
        device.sendFrames(new int[]{140, Sp102Device.NO_RATE, 0, 151});
        // Four frames are sent; the no-rate frame adds nothing, leaving 140, 0 and 151.
        waitFor("three values (0xFE is none)", () -> text(activity, R.id.tv_time).equals("00:03"));
        assertEquals("151", text(activity, R.id.tv_fh));
        // Charging during a recording ends it: the complete layout shows and the retry and stop
        // controls are hidden.
        device.sendCharging();
        waitFor("the charging notice", () -> message().equals(app.getString(R.string.dialog_power_msg_title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutComplete).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_retry).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_stop).getVisibility());

        activity.findViewById(R.id.tv_save).performClick();
        waitFor("the save", () -> container(activity) instanceof FHNotMonitorFragment);
        FH row = TestSupport.savedRecord();
        // The three counted values span 3 seconds.
        assertEquals(3, row.getEndTimestamp() - row.getStartTimestamp());
        // 0 is left out, so (140 + 151) / 2 = 145 in integer division.
        assertEquals(145, row.getFhAvg());       // under 20 values: the mean of the positive ones
        assertEquals(0, row.getFhBaseline());    // no analysis under 1200 values
    }

    @Test
    public void replayReadsTheDataFileOfTheStoppedRecording() throws Exception {
        TestSupport.signIn("13900000005", "secret1", 65);
        Sp102Device device = new Sp102Device("SP-102 0011", "00:11:22:33:44:12", 1, 0);
        MainActivity activity = TestSupport.openMonitor(device);
        activity.findViewById(R.id.tv_start).performClick();
        idle();
        int[] rates = new int[100];
        Arrays.fill(rates, 132);
        // 100 values at 132 with movements at seconds 10 and 30, 20 seconds apart, so the live
        // count stays at 1.
        device.sendFrames(rates, 10, 30);
        waitFor("the recording", () -> text(activity, R.id.tv_time).equals("01:40"));
        assertEquals("1", text(activity, R.id.tv_fm));       // one movement per 3 minutes
        activity.findViewById(R.id.tv_stop).performClick();

        // Registered only after stop, so sound holds nothing but the replay's output.
        ShadowAudioTrack.addAudioDataListener(soundListener);
        View play = activity.findViewById(R.id.iv_start_pause);
        play.performClick();
        // the replay counts the movement bytes of the .data file
        waitFor("the replay's end", () -> drawn(play) == R.mipmap.ic_play_pink_86x86);
        idle();
        // The replay counts both movements stored in the .data file, where live play counted one.
        assertEquals("2", text(activity, R.id.tv_fm));
        // and plays its one whole chunk of sound as live play did and the .wav keeps it
        File wav = new File(Environment.getExternalStorageDirectory(), "FH/files").listFiles((d, n) -> n.endsWith(".wav"))[0];
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(wav.toPath()), 1024), sound.toByteArray());
    }

    @Test
    public void startWithoutWritableStorageRecordsNothing() throws Exception {
        TestSupport.signIn("13900000008", "secret1", 65);
        Sp102Device device = new Sp102Device("SP-102 0014", "00:11:22:33:44:15", 1, 0);
        MainActivity activity = TestSupport.openMonitor(device);
        File folder = new File(Environment.getExternalStorageDirectory(), "FH/files");
        // mkdirs creates the FH folder and createNewFile puts a plain file named files where the
        // folder should be, so the recording cannot create its folder.
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());     // a file where the folder goes
        activity.findViewById(R.id.tv_start).performClick();
        // Start then only shows a toast and stays on start, with stop hidden.
        assertEquals(app.getString(R.string.record_file_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_start).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_stop).getVisibility());
    }

    @Test
    public void retryDeletesTheFilesAndTheNewScreenRecordsAndSaves() throws Exception {
        TestSupport.signIn("13900000007", "secret1", 65);
        Sp102Device device = new Sp102Device("SP-102 0013", "00:11:22:33:44:14", 1, 0);
        MainActivity activity = TestSupport.openMonitor(device);
        activity.findViewById(R.id.tv_start).performClick();
        idle();
        int[] rates = new int[45];
        Arrays.fill(rates, 132);
        device.sendFrames(rates, 10);
        waitFor("the recording", () -> text(activity, R.id.tv_time).equals("00:45"));
        activity.findViewById(R.id.tv_stop).performClick();

        File files = new File(Environment.getExternalStorageDirectory(), "FH/files");
        // A stopped recording leaves two files in the folder; retry must delete both.
        assertEquals(2, files.list().length);
        Fragment stopped = container(activity);
        activity.findViewById(R.id.tv_retry).performClick();
        idle();
        assertEquals(0, files.list().length);
        // Retry swaps in a new FHMonitorFragment instance instead of reusing the stopped one.
        assertTrue(container(activity) instanceof FHMonitorFragment && container(activity) != stopped);
        // Waits for the reconnect spinner to close, so recording only starts on a live link.
        waitFor("the connect spinner to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        int[] again = new int[10];
        Arrays.fill(again, 136);
        FH row = TestSupport.record(activity, device, again);
        assertEquals(10, row.getEndTimestamp() - row.getStartTimestamp());
        assertEquals(136, row.getFhAvg());
        // The new recording writes its own two files.
        assertEquals(2, files.list().length);
    }

    @Test
    public void lowBatteryAlarmsOnceALostLinkReconnectsAndChargingLeaves() throws Exception {
        TestSupport.signIn("13900000006", "secret1", 65);
        Sp102Device device = new Sp102Device("SP-102 0012", "00:11:22:33:44:13", 1, 0);
        ShadowMediaPlayer[] alarm = new ShadowMediaPlayer[1];
        // Keeps the shadow of the most recently created MediaPlayer so the alarm's state can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarm[0] = shadow);
        MainActivity activity = TestSupport.openMonitor(device);
        device.setBattery(5);
        device.sendFrames(new int[]{141});
        // The alarm text is the tip followed by the battery level and a percent sign.
        String low = app.getString(R.string.low_power_tips) + "5%";
        waitFor("the low-battery alarm", () -> message().equals(low));
        assertEquals(ShadowMediaPlayer.State.STARTED, alarm[0].getState());
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing OK stops the alarm and releases the player.
        assertEquals(ShadowMediaPlayer.State.END, alarm[0].getState());
        device.sendFrames(new int[]{142});
        waitFor("the next value", () -> text(activity, R.id.tv_fh).equals("142"));
        // The second frame at the same low level must not show the alarm again: only one dialog
        // with that text was ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> message(d).equals(low)).count());

        device.dropLink();
        // A dropped link offers to reconnect; its positive button reconnects, and values flow
        // again.
        waitFor("the reconnect offer", () -> message().equals(app.getString(R.string.device_connect_failture)));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new link", device::isConnected);
        device.sendFrames(new int[]{143});
        waitFor("values after the reconnect", () -> text(activity, R.id.tv_fh).equals("143"));

        device.sendCharging();      // not recording: back to the not-monitoring screen
        waitFor("the not-monitoring screen", () -> container(activity) instanceof FHNotMonitorFragment);
    }

    /**
     * Sets length values to rate from each start; for example, rate 250, length 10 and starts 300
     * and 1000 fill 300..309 and 1000..1009.
     */
    private static void fill(int[] rates, int rate, int length, int... starts) {
        for (int start : starts) {
            Arrays.fill(rates, start, start + length, rate);
        }
    }

    /**
     * Runs the tasks queued on the main looper, such as posted UI updates and fragment
     * transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment container(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the ImageView's current drawable was created from, read through its
     * Robolectric shadow.
     */
    private static int drawn(View image) {
        return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static float last(LineChart chart) {
        if (chart.getData() == null) {
            return -1;
        }
        ILineDataSet set = chart.getData().getDataSets().get(0);
        // The newest entry of the first data set, which is the latest heart rate on the chart.
        return set.getEntryForIndex(set.getEntryCount() - 1).getVal();
    }

    private static String message(Dialog dialog) {
        // Gives "" when there is no dialog or it has no message view, so the waitFor comparisons
        // never hit null.
        TextView view = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts, so a dismissed one reads as "".
        return dialog != null && dialog.isShowing() ? message(dialog) : "";
    }

    private static View button(int which) {
        // Assumes the latest dialog is an androidx AlertDialog; any other kind fails the cast.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }
}
