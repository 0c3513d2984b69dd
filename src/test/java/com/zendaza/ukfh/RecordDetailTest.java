/*
 * Builds records by driving the monitoring screen with a stubbed Bluetooth device and a stub
 * server shared by the whole class, then opens the detail and curve screens with the FH as an
 * intent extra. Playback is watched through ShadowAudioTrack: a listener copies every byte written
 * and, while hold is set, blocks the writing thread on a semaphore. This lets the test inspect the
 * screen in the middle of playback. stopListening removes the listener and releases the semaphore
 * so that a blocked player cannot carry over into the next test. Sharing is followed from the
 * refusal toast for a record without a server id to the SMS intent for an uploaded one.
 */
package com.zendaza.ukfh;

import static com.zendaza.ukfh.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.wxapi.WXEntryActivity;

import a.b.c.manager.DateManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.ShadowSp102BluetoothDevice;
import stub.device.Sp102Device;
import stub.server.StubServer;

/** Record detail, curve detail and sharing, for records saved by the monitoring screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSp102BluetoothDevice.class)
public class RecordDetailTest {

    /**
     * Static, so that one server serves every test in the class.
     */
    private static StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collects every byte written to any audio track while the listener is registered.
     */
    private final ByteArrayOutputStream sound = new ByteArrayOutputStream();
    /** While set, the player waits in each audio-track write until the test releases it. */
    private final AtomicBoolean hold = new AtomicBoolean(true);
    /**
     * Starts with no permits: each held write waits for one that the test releases.
     */
    private final Semaphore released = new Semaphore(0);
    private final ShadowAudioTrack.OnAudioDataWrittenListener soundListener = (track, bytes, format) -> {
        sound.write(bytes, 0, bytes.length);
        if (hold.get()) {
            // Blocks the thread that is writing the audio, not the test thread, which goes on
            // polling the screen.
            released.acquireUninterruptibly();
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
        ShadowAudioTrack.removeAudioDataListener(soundListener);
        // hold is cleared before the release so later writes pass straight through; 100 permits
        // free any writer already waiting.
        hold.set(false);
        released.release(100);
    }

    @Test
    public void detailShowsTheRecordAndPlaysItToTheEnd() throws Exception {
        int[] rates = rates(300);
        FH fh = recorded("13900000011", rates, 20);
        Activity detail = open(ContainerActivity.FRAG_HISTORY_DETAIL, fh);
        assertEquals(DateManager.string(fh.getStartTimestamp() * 1000L, "yyyy-MM-dd HH:mm"), text(detail, R.id.tv_date));
        // 300 frames read as 5 min 0 s, one frame per second.
        assertEquals("5", text(detail, R.id.tv_time_min));
        assertEquals("0", text(detail, R.id.tv_time_sec));
        assertEquals(String.valueOf(fh.getFhAvg()), text(detail, R.id.tv_fh_avg));
        assertEquals("1", text(detail, R.id.tv_fm_total));      // week 31

        ShadowAudioTrack.addAudioDataListener(soundListener);
        ImageView play = detail.findViewById(R.id.iv_start_pause);
        play.performClick();
        assertEquals(R.mipmap.ic_stop_pink_86x86, drawn(play));
        // The first write is 1024 bytes, and the writing thread then blocks.
        waitFor("the first chunk of sound", () -> sound.size() == 1024);     // the player waits there
        int played = seconds(detail);
        // The rate label shows the last second played: after s seconds it reads rates[s - 1].
        assertEquals(String.valueOf(rates[played - 1]), text(detail, R.id.tv_fh));
        LineChart chart = detail.findViewById(R.id.lineChartView);
        // The chart holds 240 slots and played values fill the end of it, so value i sits at slot
        // 240 - played + i; with 2 seconds played, rates[0] and rates[1] are at slots 238 and 239.
        waitFor("the values played on the chart", () -> IntStream.range(0, played)
                .allMatch(i -> entry(chart, 240 - played + i) == rates[i]));
        // the sound played is the recorded sound as live play played it and the .wav keeps it
        byte[] wav = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "FH/files/" + fh.getUserId() + "-" + fh.getStartTimestamp() + ".wav").toPath());
        // The .wav file is named after the user id and the start timestamp; its first 44 bytes are
        // the WAV header, so sound data starts at offset 44.
        assertArrayEquals(Arrays.copyOfRange(wav, 44, 44 + 1024), sound.toByteArray());

        play.performClick();        // pause
        assertEquals(R.mipmap.ic_play_pink_86x86, drawn(play));
        play.performClick();        // and on to the end
        assertEquals(R.mipmap.ic_stop_pink_86x86, drawn(play));
        hold.set(false);
        // hold is cleared first, so the single release frees the write that is waiting and every
        // later write passes.
        released.release();
        waitFor("the end of the record", () -> drawn(play) == R.mipmap.ic_play_pink_86x86);
        assertTrue(sound.size() >= 240 * 20);

        detail.findViewById(R.id.tv_look_at).performClick();
        Intent curve = shadowOf(detail).getNextStartedActivity();
        assertEquals(ContainerActivity.FRAG_HISTORY_CURVE_DETAIL, curve.getIntExtra(ContainerActivity.EXTRA_FRAG, -1));
        // The curve screen receives the same record, matched by uuid.
        assertEquals(fh.getUuid(), ((FH) curve.getSerializableExtra("FH")).getUuid());

        fh.setPregnancyDays(203);        // 29 weeks: no movement count
        assertEquals("---", text(open(ContainerActivity.FRAG_HISTORY_DETAIL, fh), R.id.tv_fm_total));
    }

    @Test
    public void screensWithoutTheirRecordCloseAndPlayWithoutItsFileStops() throws Exception {
        // With no record in the intent, both screens finish at once.
        assertTrue(open(ContainerActivity.FRAG_HISTORY_DETAIL, null).isFinishing());
        assertTrue(open(ContainerActivity.FRAG_HISTORY_CURVE_DETAIL, null).isFinishing());

        FH fh = recorded("13900000014", rates(30));
        // With the .data file deleted, play stops and shows the record-file failure toast.
        new File(Environment.getExternalStorageDirectory(), "FH/files/" + fh.getUserId() + "-" + fh.getStartTimestamp() + ".data").delete();
        Activity detail = open(ContainerActivity.FRAG_HISTORY_DETAIL, fh);
        ImageView play = detail.findViewById(R.id.iv_start_pause);
        play.performClick();
        waitFor("the play button back", () -> drawn(play) == R.mipmap.ic_play_pink_86x86);
        assertEquals(app.getString(R.string.record_file_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void curveShowsTheNineFiguresAndTheWholeRecord() throws Exception {
        int[] rates = rates(1260);
        FH fh = recorded("13900000012", rates);
        Activity curve = open(ContainerActivity.FRAG_HISTORY_CURVE_DETAIL, fh);
        int[] ids = {R.id.tv_fh_baseline, R.id.tv_amplitude_variation, R.id.tv_cyclic_variation, R.id.tv_accelerate,
                R.id.tv_small_acceleration, R.id.tv_slow_down, R.id.tv_svd, R.id.tv_mvd, R.id.tv_total_score};
        int[] figures = {fh.getFhBaseline(), fh.getAmplitudeVariation(), fh.getCyclicVariation(), fh.getAccelerate(),
                fh.getSmallAcceleration(), fh.getSlowDown(), fh.getSvd(), fh.getMvd(), fh.getTotalScore()};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(String.valueOf(figures[i]), text(curve, ids[i]));
        }
        assertTrue(fh.getFhBaseline() > 0 && fh.getAccelerate() > 0);

        // Advances the main looper's clock by 150 ms before waiting for the chart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        LineChart chart = curve.findViewById(R.id.lineChartView);
        // The chart first holds 240 entries, and the wait ends once it holds a different number.
        waitFor("the whole record on the chart", () -> set(chart).getEntryCount() != 240);
        assertTrue(set(chart).getEntryCount() > 1200);
        for (int i = 0; i < set(chart).getEntryCount(); i++) {
            // A delta of 0 demands exact equality.
            assertEquals(rates[i], entry(chart, i), 0);
        }
    }

    @Test
    public void sharingNeedsAnUploadedRecordAndSendsItsLink() throws Exception {
        FH fh = recorded("13900000013", rates(30));
        Activity detail = open(ContainerActivity.FRAG_HISTORY_DETAIL, fh);
        detail.findViewById(R.id.tv_share).performClick();
        // A record without a server id cannot be shared: only the hint toast appears.
        assertEquals(app.getString(R.string.share_hint), ShadowToast.getTextOfLatestToast());

        // uploaded: the server took the record and gave it an id
        JSONObject reply = TestSupport.call("api/userapp/fetalhealth.jsp", "action", "setHeartAdd",
                "userid", fh.getUserId(), "app_code", fh.getUuid(), "start_time", String.valueOf(fh.getStartTimestamp()));
        fh.setServerId(reply.getInt("heart_id"));
        // A server id together with status 0 is what sharing takes as uploaded.
        fh.setStatus(0);
        detail = open(ContainerActivity.FRAG_HISTORY_DETAIL, fh);
        detail.findViewById(R.id.tv_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.layout_wechat, R.id.layout_wechat_circle, R.id.layout_qq, R.id.layout_sms}) {
            assertTrue(dialog.findViewById(id).isShown());
        }
        dialog.findViewById(R.id.layout_sms).performClick();
        // Choosing a target dismisses the dialog.
        assertFalse(dialog.isShowing());
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").endsWith("share.jsp?heart_id=" + reply.getInt("heart_id")));

        // WeChat answers to wxapi.WXEntryActivity: declared, exported, it starts and finishes
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0).exported);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    /** A record of these rates (a frame each) saved by the monitoring screen at week 31. */
    private FH recorded(String username, int[] rates, int... movementAt) throws Exception {
        TestSupport.signIn(username, "secret1", 65);
        // The device address ends in characters 9 and 10 of the username, so "13900000011" gives
        // 00:11:22:33:11:11 and each test gets its own device.
        Sp102Device device = new Sp102Device("SP-102 " + username, "00:11:22:33:" + username.substring(9, 11)
                + ":" + username.substring(9, 11), 1, 0);
        return TestSupport.record(TestSupport.openMonitor(device), device, rates, movementAt);
    }

    /** Opens the detail (107) or curve (108) screen with the record as the history list puts it. */
    private Activity open(int code, FH fh) {
        // The cast selects the Serializable overload of putExtra, which still applies when fh is
        // null.
        Intent intent = ContainerActivity.newIntent(app, code).putExtra("FH", (Serializable) fh);
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /** Around 140 with a 30 bpm acceleration every 3 minutes. */
    private static int[] rates(int length) {
        int[] rates = new int[length];
        for (int i = 0; i < length; i++) {
            // Frames 60..89 of every 180 are 170; the rest cycle 136..144, e.g. i = 0 gives 136, i
            // = 8 gives 144, i = 9 gives 136 again.
            rates[i] = i % 180 >= 60 && i % 180 < 90 ? 170 : 136 + i % 9;
        }
        return rates;
    }

    /** The player's time label, in seconds. */
    private static int seconds(Activity detail) {
        // Runs pending main-thread work so that the label is current.
        shadowOf(Looper.getMainLooper()).idle();
        String time = text(detail, R.id.tv_time);
        // Parses "mm:ss", e.g. "01:05" gives 65.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    private static int drawn(ImageView image) {
        // Returns the resource id the drawable was created from, so it can be compared with the
        // mipmap ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ILineDataSet set(LineChart chart) {
        // Only the first data set is read.
        return chart.getData().getDataSets().get(0);
    }

    private static float entry(LineChart chart, int index) {
        return set(chart).getEntryForIndex(index).getVal();
    }
}
