/*
 * Robolectric tests that drive the record history screens against a local server and check the
 * database, the views and the server side after taps, pulls and syncs. Each test signs in its own
 * account, leaves recordings as files plus database rows through record, opens a list with
 * openList, then acts through tap, pull or performClick and polls with await until the outcome
 * shows. The server object is static and shared by every test; tests lock it around steps whose
 * replies must be held back, and one test stops it and starts a new, empty one. pointAtStub resets
 * the static URL prefixes before each test, so uploads and downloads go to that server.
 */
package com.zendaza.ukfh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import a.b.c.User;
import a.b.c.manager.DateManager;

import com.blankj.utilcode.util.ThreadUtils;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.MainActivity;
import com.zendaza.ukfh.adapter.HistoryListAdapter;
import com.zendaza.ukfh.db.DBManager;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.download.Downloader;
import com.zendaza.ukfh.service.DownloaderService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/** Automatic upload, the two history lists, their uploads, sync and downloads. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Shared by all tests, and replaced when a test stops and restarts the server, so code that
     * locks it must read the field again after a restart.
     */
    private static StubServer server;
    /**
     * The application context Robolectric creates for each test; preferences, the database and
     * system services are all reached through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        // Started once for the class on the test port; every later lock on this object uses the
        // same instance until a test replaces it.
        server = StubServer.start(TestSupport.PORT);
    }

    @AfterClass
    public static void stopServer() {
        // Stops whichever instance the field holds at the end, including one restarted by a test.
        server.stop();
    }

    @Before
    public void pointAtStub() {
        // Both prefixes are static, so they are set again before every test; the expected URLs in
        // the assertions are built as BASE + "files/" + key to match them.
        DownloaderService.prefix = TestSupport.BASE + "files/";
        HistoryListAdapter.prefix = DownloaderService.prefix;
    }

    /** On Wi-Fi with auto upload on, MainActivity's timer uploads this month's pending record. */
    @Test
    public void autoUploadSendsPendingRecordOnWifi() throws Exception {
        // Each test signs in a different account, so its rows and server records never mix with
        // those of other tests.
        User user = TestSupport.signIn("13800000010", "secret1", 100);
        // Start times are in seconds; userId + "-" + start names both files of a record.
        long start = System.currentTimeMillis() / 1000;
        // Status 1 is the value the tests treat as not yet uploaded: an upload leaves 0 and a sync
        // stores 2.
        record(user, "auto-1", start, 1);
        // Must come before the activity is set up, so that its timer finds the preference on and
        // Wi-Fi active from its first run.
        autoUploadOnWifi();

        Robolectric.buildActivity(MainActivity.class).setup();

        // Status 0 is the stored result of a finished upload.
        TestSupport.waitFor("the record to be uploaded", () -> stored(user, "auto-1").getStatus() == 0);
        assertTrue(stored(user, "auto-1").getServerId() > 0);
        // Checks both the row's URLs and the bytes the server now serves.
        assertServerHasFiles(user, "auto-1", start);
    }

    /** When the data file fails, the wait for it ends; closing home ends its upload timer. */
    @Test
    public void autoUploadTimersEndOnFailureAndWhenHomeCloses() throws Exception {
        User user = TestSupport.signIn("13800000020", "secret1", 100);
        long start = System.currentTimeMillis() / 1000;
        record(user, "auto-2", start, 1);
        // Without its data file, the record's upload can only send the sound, so the wait for the
        // data has to end on failure.
        assertTrue(file(user.userId + "-" + start + ".data").delete());
        autoUploadOnWifi();
        // Calling this before the snapshot below puts that library Timer thread in the "before"
        // list, so it is not counted as left over.
        ThreadUtils.getMainHandler();       // utilcodex starts its own Timer with this class
        // Snapshot of the Timer threads alive before the home screen opens.
        List<Thread> before = timers();

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // A non-empty voice URL shows that the sound went up while the data file failed.
        TestSupport.waitFor("the wav upload", () -> !stored(user, "auto-2").getVoiceUrl().isEmpty());
        home.pause().stop().destroy();

        // Holds once every live Timer thread was already there before: each timer the screen
        // started has ended.
        TestSupport.waitFor("the timers to end", () -> before.containsAll(timers()));
        // The record stays at status 1, because the failed data file keeps it from completing.
        assertEquals(1, stored(user, "auto-2").getStatus());
    }

    /**
     * Turns auto upload on and makes a connected Wi-Fi network the active one, the two conditions
     * the auto upload test needs.
     */
    private void autoUploadOnWifi() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WIFI_AUTO_UPLOAD", true).commit();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Also sets the type name field directly, so the network reports WIFI by name and not only
        // by type constant.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
    }

    /** A tap on a pending row opens it; a tap on its upload button uploads it, with progress. */
    @Test
    public void historyListRowUploadsWithProgress() throws Exception {
        User user = TestSupport.signIn("13800000011", "secret1", 100);
        long start = System.currentTimeMillis() / 1000;
        record(user, "up-1", start, 1);
        // The newer list, a RecyclerView with the record in its first row.
        ContainerActivity list = openList(ContainerActivity.FRAG_HISTORY_LIST_NEW);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        assertEquals(app.getString(R.string.qiniu_upload), button(rv, R.id.btn_start).getText().toString());

        // A tap on the row's time text opens the detail screen with the stored record as its
        // extra.
        tap(rv, rv.getChildAt(0).findViewById(R.id.tv_time));
        // getNextStartedActivity takes the intent off the queue, so the later null check sees only
        // activities started after this.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(ContainerActivity.FRAG_HISTORY_DETAIL, detail.getIntExtra(ContainerActivity.EXTRA_FRAG, 0));
        assertEquals("up-1", ((FH) detail.getSerializableExtra("FH")).getUuid());

        // A tap on the upload button must upload and start no activity.
        tap(rv, button(rv, R.id.btn_start));
        assertNull(shadowOf(list).getNextStartedActivity());
        // Held, the server answers no setHeartAdd: the row shows its upload under way.
        await("upload progress", true, () -> bar(rv).getVisibility() == View.VISIBLE && bar(rv).getProgress() > 0);
        assertEquals(95, bar(rv).getMax());
        assertEquals(View.VISIBLE, button(rv, R.id.btn_pause).getVisibility());
        assertEquals(View.GONE, button(rv, R.id.btn_start).getVisibility());

        // The server is no longer held, so the upload can finish; the pause button then hides
        // again.
        await("the upload to finish", false, () -> stored(user, "up-1").getStatus() == 0
                && button(rv, R.id.btn_pause).getVisibility() == View.GONE);
        assertTrue(stored(user, "up-1").getServerId() > 0);
        // The finished upload must be found on the server with both files intact.
        assertServerHasFiles(user, "up-1", start);
    }

    /** A pause before the tokens come uploads nothing; the next tap uploads the record in full. */
    @Test
    public void historyListPausedUploadSendsNothingUntilTappedAgain() throws Exception {
        User user = TestSupport.signIn("13800000015", "secret1", 100);
        long start = System.currentTimeMillis() / 1000;
        record(user, "pause-1", start, 1);
        ContainerActivity list = openList(ContainerActivity.FRAG_HISTORY_LIST_NEW);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // Both taps and their frames run while the server is locked, so the pause lands before any
        // token reply comes back.
        synchronized (server) {
            tap(rv, button(rv, R.id.btn_start));
            frame();
            tap(rv, button(rv, R.id.btn_pause));
            frame();
        }
        for (int i = 0; i < 20; i++) {      // the token replies come after the pause
            frame();
            Thread.sleep(100);
        }
        // After the pause the record is still pending and the button is back to start.
        assertEquals(1, stored(user, "pause-1").getStatus());
        assertEquals(View.VISIBLE, button(rv, R.id.btn_start).getVisibility());
        // serverRecord fails with AssertionError when the month's list on the server has no such
        // app_code.
        assertThrows(AssertionError.class, () -> serverRecord(user, "pause-1"));
        // An HTTP 404 reaches URL.openStream as FileNotFoundException, so this shows the data file
        // never reached the server.
        assertThrows(FileNotFoundException.class, () -> fetch(TestSupport.BASE + "files/" + user.userId + "-" + start + ".data"));

        // The second tap runs the whole upload again from the start, this time with the server
        // free.
        tap(rv, button(rv, R.id.btn_start));
        await("the upload", false, () -> stored(user, "pause-1").getStatus() == 0);
        assertTrue(stored(user, "pause-1").getServerId() > 0);
        assertServerHasFiles(user, "pause-1", start);
    }

    /**
     * The sound uploads, the data file is missing: no timer is left waiting
     * for it. A new try whose token requests fail (server down) shows no progress.
     */
    @Test
    public void historyListFailedUploadLeavesNoTimerAndShowsNoProgress() throws Exception {
        User user = TestSupport.signIn("13800000016", "secret1", 100);
        long start = System.currentTimeMillis() / 1000;
        record(user, "fail-1", start, 1);
        // Removing the data file lets only the sound go up.
        assertTrue(file(user.userId + "-" + start + ".data").delete());
        ContainerActivity list = openList(ContainerActivity.FRAG_HISTORY_LIST_NEW);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // Timer threads alive before the tap; any timer the upload starts must be gone again at
        // the end.
        List<Thread> timers = timers();
        tap(rv, button(rv, R.id.btn_start));
        await("the sound file", false, () -> !stored(user, "fail-1").getVoiceUrl().isEmpty());
        await("no timer left", false, () -> timers.containsAll(timers()));
        assertEquals(View.VISIBLE, bar(rv).getVisibility());      // the sound's progress

        // After the stop, every later request fails.
        server.stop();      // started again, empty, for the tests after this one
        try {
            // Pausing first lets the next start tap begin a fresh try, whose token requests fail
            // against the stopped server.
            tap(rv, button(rv, R.id.btn_pause));
            frame();
            tap(rv, button(rv, R.id.btn_start));
            // A hidden bar after the failures shows the new try displayed no progress.
            await("the failed token requests", false, () -> bar(rv).getVisibility() == View.GONE);
        } finally {
            // In finally, so later tests get a server even when this one fails; it holds none of
            // the earlier records.
            server = StubServer.start(TestSupport.PORT);
        }
    }

    /**
     * Sync stores the month's records not held (as status 2; an app_code already stored is
     * skipped); a download goes on where its pause left it and ends with the server's bytes; then
     * a tap opens the record.
     */
    @Test
    public void historyListSyncsAndDownloadsWithPause() throws Exception {
        User user = TestSupport.signIn("13800000012", "secret1", 100);
        long start = System.currentTimeMillis() / 1000;
        // The shared key is used for both server records, so their addresses point at the same
        // files.
        String key = user.userId + "-" + start;
        // 120000 bytes seeded by the start time, big enough that a held download stops part way.
        byte[] data = bytes(start, 120000);
        TestSupport.putFile(key + ".data", data);
        TestSupport.putFile(key + ".wav", bytes(start + 1, 30000));
        // srv-1 is on the server only; both-1, added next, is both local and on the server.
        int heartId = addOnServer(user, "srv-1", start, key);
        record(user, "both-1", start - 1, 1);
        addOnServer(user, "both-1", start - 1, key);
        ContainerActivity list = openList(ContainerActivity.FRAG_HISTORY_LIST_NEW);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // Before the sync only the local both-1 is listed.
        assertEquals(1, rv.getAdapter().getItemCount());
        // Day 180 is week 26: no movement count before week 30.
        assertEquals("---", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_fm_total)).getText().toString());

        // header_right0 starts the sync.
        list.findViewById(R.id.header_right0).performClick();
        // Two rows after the sync: srv-1 was added, and both-1 was not added a second time.
        await("the sync", false, () -> rv.getAdapter().getItemCount() == 2);
        FH synced = stored(user, "srv-1");
        assertEquals(2, synced.getStatus());
        assertEquals(heartId, synced.getServerId());
        // 138 is the average sent by addOnServer, while record stores 140, so this value came from
        // the server.
        assertEquals(138, synced.getFhAvg());
        assertEquals(TestSupport.BASE + "files/" + key + ".data", synced.getDataUrl());
        // The local both-1 keeps its status 1; its server copy, which has the same app_code, was
        // skipped.
        assertEquals(1, stored(user, "both-1").getStatus());
        assertEquals(2, DBManager.queryFHList(app, Integer.parseInt(user.userId), 0, Long.MAX_VALUE).size());
        assertEquals(app.getString(R.string.download), button(rv, R.id.btn_start).getText().toString());
        // A tap on the synced row, whose files are not local yet, opens nothing.
        tap(rv, rv.getChildAt(0).findViewById(R.id.tv_time));
        assertNull(shadowOf(list).getNextStartedActivity());

        // The size request (HEAD) runs in the tap; held, the server lets no bytes through.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Because of the inline executor, the HEAD request for the size runs within this tap.
        tap(rv, button(rv, R.id.btn_start));
        List<Thread> threads;
        // While the server is locked, the download threads start but get no bytes; they are
        // collected before the pause.
        synchronized (server) {
            frame();
            threads = downloadThreads();
            tap(rv, button(rv, R.id.btn_pause));
            frame();
            assertEquals(View.VISIBLE, button(rv, R.id.btn_start).getVisibility());
        }
        // Once the lock is released, each paused thread gets up to 20 seconds to end, so the part
        // it wrote is stable.
        for (Thread t : threads) {
            t.join(20000);
        }
        frame();
        File local = file(key + ".data");
        // The local file exists but still differs from the server's bytes, because the download
        // stopped part way.
        assertFalse(Arrays.equals(data, Files.readAllBytes(local.toPath())));
        assertEquals(View.VISIBLE, button(rv, R.id.btn_start).getVisibility());

        synchronized (server) {
            // The resumed download is checked under lock, so the bar still shows the bytes from
            // before the pause.
            tap(rv, button(rv, R.id.btn_start));
            frame();
            assertEquals(View.VISIBLE, button(rv, R.id.btn_pause).getVisibility());
            // The bar's maximum is the full size in bytes, here 120000.
            assertEquals(data.length, bar(rv).getMax());
            assertTrue(bar(rv).getProgress() > 0 && bar(rv).getProgress() < data.length);
            int done = 0;       // the bar shows the bytes the first try wrote
            // Sums the four part counts saved in the "downloader" preferences under the data URL +
            // "#" + index.
            for (int i = 0; i < 4; i++) {
                done += app.getSharedPreferences("downloader", 0).getInt(synced.getDataUrl() + "#" + i, 0);
            }
            assertEquals(done, bar(rv).getProgress());
        }
        // With both buttons hidden the download has ended.
        await("the download", false, () -> button(rv, R.id.btn_pause).getVisibility() == View.GONE
                && button(rv, R.id.btn_start).getVisibility() == View.GONE);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        // A finished download stores status 0, like a finished upload.
        await("the stored status", false, () -> stored(user, "srv-1").getStatus() == 0);
        tap(rv, rv.getChildAt(0).findViewById(R.id.tv_time));
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("srv-1", ((FH) detail.getSerializableExtra("FH")).getUuid());
    }

    /** Months back and forward, each from its 1st 00:00 to the next 1st (December to January); not past this month. */
    @Test
    public void monthWindowsStepFromDecemberToJanuary() throws Exception {
        User user = TestSupport.signIn("13800000013", "secret1", 100);
        LocalDate today = LocalDate.now();
        // Epoch seconds of 1 January 00:00 this year in local time; one second less is 31 December
        // 23:59:59 of the year before.
        long newYear = today.withDayOfYear(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        record(user, "dec-31", newYear - 1, 1);
        record(user, "jan-1", newYear, 1);
        ContainerActivity list = openList(ContainerActivity.FRAG_HISTORY_LIST_NEW);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        TextView month = list.findViewById(R.id.tv_month);
        int year = today.getYear();

        // A step forward from the current month is refused with a toast, and the label stays on
        // this month.
        list.findViewById(R.id.iv_right).performClick();
        assertEquals(app.getString(R.string.time_exceeded), ShadowToast.getTextOfLatestToast());
        assertEquals(String.format(Locale.US, "%d-%02d", year, today.getMonthValue()), month.getText().toString());
        // Steps back monthValue - 1 times, so from May that is four clicks, to reach January.
        for (int m = today.getMonthValue(); m > 1; m--) {
            list.findViewById(R.id.iv_left).performClick();
        }
        frame();
        assertEquals(year + "-01", month.getText().toString());
        // January holds only jan-1, because its window starts exactly at 00:00 on the 1st.
        assertEquals(Arrays.asList(year + "-01-01 00:00:00"), times(rv));
        list.findViewById(R.id.iv_left).performClick();
        frame();
        assertEquals((year - 1) + "-12", month.getText().toString());
        // December holds only dec-31, one second before the January window opens.
        assertEquals(Arrays.asList((year - 1) + "-12-31 23:59:59"), times(rv));
        // Stepping forward again gives the same January window, so the steps both ways agree.
        list.findViewById(R.id.iv_right).performClick();
        frame();
        assertEquals(year + "-01", month.getText().toString());
        assertEquals(Arrays.asList(year + "-01-01 00:00:00"), times(rv));
    }

    /**
     * The older list shows the month's rows, pull to refresh re-reads them, a tap uploads the
     * row and opens it; sync stores a server record with its id.
     */
    @Test
    public void olderListRefreshesAndTapUploadsAndOpens() throws Exception {
        User user = TestSupport.signIn("13800000014", "secret1", 100);
        long start = System.currentTimeMillis() / 1000;
        record(user, "old-1", start, 1);
        ContainerActivity list = openList(ContainerActivity.FRAG_HISTORY_LIST);
        ListView lv = list.findViewById(R.id.listView);
        // The list has one more item than records, and the record's row is at position 1.
        assertEquals(2, lv.getCount());
        assertEquals(View.VISIBLE, lv.getChildAt(1).getVisibility());
        assertEquals("---", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_fm_total)).getText().toString());
        assertEquals(app.getString(R.string.qiniu_upload),
                ((Button) lv.getChildAt(1).findViewById(R.id.btn_start)).getText().toString());

        // Added after the screen opened, so it appears only after a refresh.
        record(user, "old-2", start - 1, 0);
        pull(lv);
        assertEquals(3, lv.getCount());

        // One item click both opens the detail screen and starts the upload.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(ContainerActivity.FRAG_HISTORY_DETAIL, detail.getIntExtra(ContainerActivity.EXTRA_FRAG, 0));
        assertEquals("old-1", ((FH) detail.getSerializableExtra("FH")).getUuid());
        await("the upload", false, () -> stored(user, "old-1").getStatus() == 0);
        assertTrue(stored(user, "old-1").getServerId() > 0);
        assertServerHasFiles(user, "old-1", start);
        // After a refresh the uploaded row shows no start button.
        pull(lv);
        assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.btn_start).getVisibility());

        // Reuses the files of old-1, so the synced record has addresses that exist on the server.
        int heartId = addOnServer(user, "old-srv", start - 2, user.userId + "-" + start);
        list.findViewById(R.id.header_right0).performClick();
        // Four items: the three records plus the extra item.
        await("the sync", false, () -> lv.getCount() == 4);
        assertEquals(heartId, stored(user, "old-srv").getServerId());
    }

    /** A view reused on a scroll from the hidden row of a record without files shows its new record. */
    @Test
    public void olderListShowsTheRowsScrolledIn() throws Exception {
        User user = TestSupport.signIn("13800000017", "secret1", 100);
        long start = System.currentTimeMillis() / 1000;
        record(user, "nofiles-1", start, 1);
        // A record without its data file gets a hidden row, as the next assertion checks.
        assertTrue(file(user.userId + "-" + start + ".data").delete());
        // Twelve more records fill more than a screen, so scrolling reuses row views, among them
        // the hidden one.
        for (int i = 1; i <= 12; i++) {
            record(user, "row-" + i, start - i, 0);
        }
        ContainerActivity list = openList(ContainerActivity.FRAG_HISTORY_LIST);
        ListView lv = list.findViewById(R.id.listView);
        assertEquals(View.GONE, lv.getChildAt(1).getVisibility());
        // A scroll of nearly a full list height moves the hidden row out of view and binds reused
        // views to new rows.
        lv.scrollListBy(lv.getHeight() - 1);
        frame();
        assertTrue(lv.getFirstVisiblePosition() > 1);
        for (int i = 0; i < lv.getChildCount(); i++) {
            assertEquals(View.VISIBLE, lv.getChildAt(i).getVisibility());
        }
    }

    /** The record is sent also when its data file is done over a second after the sound. */
    @Test
    public void olderListSendsARecordWhoseDataFileIsDoneLate() throws Exception {
        User user = TestSupport.signIn("13800000018", "secret1", 100);
        long start = System.currentTimeMillis() / 1000;
        record(user, "late-1", start, 1);
        // A 10,000,000 byte data file replaces the small one, so its upload goes in parts and
        // finishes well after the sound.
        Files.write(file(user.userId + "-" + start + ".data").toPath(), bytes(start, 10000000));
        ContainerActivity list = openList(ContainerActivity.FRAG_HISTORY_LIST);
        ListView lv = list.findViewById(R.id.listView);
        lv.getChildAt(1).findViewById(R.id.btn_start).performClick();
        // The 10 MB data file goes up in parts and ends after the sound. The main thread's tasks
        // run one at a time until the sound's URL is stored; the data file's result stays queued.
        long end = System.currentTimeMillis() + 20000;
        // Runs the main looper one task at a time, up to 20 seconds, until the sound's URL is
        // stored; the data file's result stays queued.
        while (stored(user, "late-1").getVoiceUrl().isEmpty() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // At that point the data URL is still empty: the sound finished first.
        assertEquals("", stored(user, "late-1").getDataUrl());
        // Gives the data file's upload time to finish before the normal wait.
        Thread.sleep(1500);
        await("the upload", false, () -> stored(user, "late-1").getStatus() == 0);
        assertServerHasFiles(user, "late-1", start);
    }

    /** A download's pause, tapped while its start waits for another download's, ends in no crash. */
    @Test
    public void olderListPausesADownloadWaitingForAnother() throws Exception {
        User user = TestSupport.signIn("13800000019", "secret1", 100);
        long start = System.currentTimeMillis() / 1000;
        // Two records that are on the server only: each has a data URL, and its local file is
        // deleted so the start button downloads it.
        for (int i = 0; i < 2; i++) {
            String key = user.userId + "-" + (start - i);
            TestSupport.putFile(key + ".data", bytes(start - i, 20000));
            FH fh = record(user, "dl-" + i, start - i, 0);
            fh.setDataUrl(TestSupport.BASE + "files/" + key + ".data");
            DBManager.updateFH(app, fh);
            assertTrue(file(key + ".data").delete());
        }
        ContainerActivity list = openList(ContainerActivity.FRAG_HISTORY_LIST);
        ListView lv = list.findViewById(R.id.listView);
        synchronized (server) {     // the first download's size request waits, the second's start behind it
            lv.getChildAt(1).findViewById(R.id.btn_start).performClick();
            lv.getChildAt(2).findViewById(R.id.btn_start).performClick();
            lv.getChildAt(2).findViewById(R.id.btn_pause).performClick();
            // The pause took effect on the waiting download, and no exception came from the
            // clicks.
            assertEquals(View.VISIBLE, lv.getChildAt(2).findViewById(R.id.btn_start).getVisibility());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The list screen with the given code, its DownloaderService bound as the system would bind it. */
    private ContainerActivity openList(int code) {
        // Builds the service directly and registers its binder, so the activity's bindService
        // connects to this instance.
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloaderService.class), service.onBind(null));
        // newIntent with the given code selects the list the activity shows.
        ContainerActivity list = Robolectric.buildActivity(ContainerActivity.class,
                ContainerActivity.newIntent(app, code)).setup().get();
        // Runs the bind callback and the list's first load before the test looks at views.
        frame();
        return list;
    }

    /** Runs posted work and draws a frame. */
    private static void frame() {
        // Moves the paused main looper's clock ahead by 100 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs the main looper, frame by frame, until the condition holds; with holdServer, the stub
     * server is held meanwhile, so no call to it completes while the looper runs.
     */
    private static void await(String what, boolean holdServer, BooleanSupplier condition) throws Exception {
        // Each wait gives up after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Without holdServer a new object is locked, which never blocks; the condition is
            // checked inside the lock, so with holdServer it is seen while the server is still
            // held.
            synchronized (holdServer ? server : new Object()) {
                frame();
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The sleep is outside the lock, so with holdServer the server can go on between
            // frames.
            Thread.sleep(20);
        }
    }

    /**
     * A tap in the middle of the view, within the RecyclerView; the clock moves on first, so two
     * taps are no double tap, but the looper does not run.
     */
    private static void tap(RecyclerView rv, View view) {
        // The view's own bounds, moved next into the RecyclerView's coordinates, give the point to
        // touch.
        Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
        rv.offsetDescendantRectToMyCoords(view, r);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        // Down and up at the same centre point, 50 ms apart, with the same down time; the click
        // runs when the looper next runs, in frame or await.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
    }

    /**
     * A pull down from the top of the list, far enough to refresh. SwipeRefreshLayout refreshes
     * when its spinner's animation ends (View.onAnimationEnd), a call Robolectric's animation
     * runner leaves out; it is made here.
     */
    private static void pull(ListView lv) {
        // The ListView's grandparent is the swipe layout that takes the pull.
        ViewGroup swipe = (ViewGroup) lv.getParent().getParent();
        float x = swipe.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at y = 10, then moves in 60 px steps up to y = 600, timed 10 to 100 ms after the
        // down, then the up at 120 ms.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 600; y += 60) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 6, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 600, 0));
        frame();
        // The layout's last child gets the animation end call.
        ReflectionHelpers.callInstanceMethod(swipe.getChildAt(swipe.getChildCount() - 1), "onAnimationEnd");
        frame();
    }

    /**
     * Looks only in the RecyclerView's first child, the row the single-record tests use.
     */
    private static Button button(RecyclerView rv, int id) {
        return rv.getChildAt(0).findViewById(id);
    }

    /**
     * The progress bar in the first row.
     */
    private static ProgressBar bar(RecyclerView rv) {
        return rv.getChildAt(0).findViewById(R.id.pro_down);
    }

    /**
     * The time text of every row on screen, in order, for comparing a month's contents.
     */
    private static List<String> times(RecyclerView rv) {
        List<String> times = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            times.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_time)).getText().toString());
        }
        return times;
    }

    /** The running threads of the app's Downloader. */
    private static List<Thread> downloadThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals(Downloader.class.getName() + "$DownloadThread")) {
                threads.add(t);
            }
        }
        return threads;
    }

    /** The live threads of java.util.Timer. */
    private static List<Thread> timers() {
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) {
                timers.add(t);
            }
        }
        return timers;
    }

    /**
     * The same seed always gives the same bytes, so a file's expected content can be made again
     * from its start time.
     */
    private static byte[] bytes(long seed, int size) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** A record added on the server as setHeartAdd adds it, its files under key. */
    /** Returns the record's heart_id. */
    private static int addOnServer(User user, String uuid, long start, String key) throws Exception {
        // The record runs 600 s from start and has average 138 and day count 180; both addresses
        // lie under files/ and key.
        return TestSupport.call("api/userapp/fetalhealth.jsp", "action", "setHeartAdd", "userid", user.userId,
                "app_code", uuid, "start_time", String.valueOf(start), "end_time", String.valueOf(start + 600),
                "pluse_avg", "138", "pre_day_num", "180", "data_address", TestSupport.BASE + "files/" + key + ".data",
                "voice_address", TestSupport.BASE + "files/" + key + ".wav").getInt("heart_id");
    }

    /** The server holds the record, and serves both its files as they are here. */
    private void assertServerHasFiles(User user, String uuid, long start) throws Exception {
        // Compares the stored URLs first, then fetches what the server's record points at and
        // checks it byte for byte against the local files.
        String key = user.userId + "-" + start;
        FH row = stored(user, uuid);
        assertEquals(TestSupport.BASE + "files/" + key + ".data", row.getDataUrl());
        assertEquals(TestSupport.BASE + "files/" + key + ".wav", row.getVoiceUrl());
        JSONObject onServer = serverRecord(user, uuid);
        assertArrayEquals(Files.readAllBytes(file(key + ".data").toPath()), fetch(onServer.getString("data_address")));
        assertArrayEquals(Files.readAllBytes(file(key + ".wav").toPath()), fetch(onServer.getString("voice_address")));
    }

    /** A recording as the monitor screen leaves it: both files and a DB row with the given status. */
    private FH record(User user, String uuid, long start, int status) throws Exception {
        // Both files are seeded from start plus the extension length: .data gets 50000 bytes from
        // start + 5, .wav gets 40000 from start + 4.
        for (String ext : new String[]{".data", ".wav"}) {
            File f = file(user.userId + "-" + start + ext);
            // Creates the directory on the first file written; the call does nothing once it
            // exists.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes(start + ext.length(), ext.length() * 10000));
        }
        FH fh = new FH();
        fh.setUserId(user.userId);
        fh.setUuid(uuid);
        fh.setStatus(status);
        fh.setStartTimestamp(start);
        fh.setEndTimestamp(start + 600);
        fh.setFhAvg(140);
        fh.setPregnancyDays(180);
        // The row id returned by the insert is set on the returned object, so later updates reach
        // the same row.
        fh.setId((int) DBManager.insertFH(app, fh));
        return fh;
    }

    /**
     * Each record file lives under FH/files in Robolectric's external storage.
     */
    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), "FH/files/" + name);
    }

    /**
     * Searches all the user's rows from time 0 to Long.MAX_VALUE; a missing row throws
     * AssertionError, which fails a wait at once.
     */
    private FH stored(User user, String uuid) {
        for (FH fh : DBManager.queryFHList(app, Integer.parseInt(user.userId), 0, Long.MAX_VALUE)) {
            if (fh.getUuid().equals(uuid)) {
                return fh;
            }
        }
        throw new AssertionError("no row " + uuid);
    }

    private static JSONObject serverRecord(User user, String uuid) throws Exception {
        // Asks only for the current month, so a record started in another month is not found.
        String month = DateManager.string(System.currentTimeMillis(), "yyyy-MM");
        JSONObject reply = TestSupport.call("api/userapp/fetalhealth.jsp", "action", "getHeartMonth",
                "userid", user.userId, "month", month);
        for (int i = 0; i < reply.getJSONArray("data_array").length(); i++) {
            JSONObject r = reply.getJSONArray("data_array").getJSONObject(i);
            if (r.getString("app_code").equals(uuid)) {
                return r;
            }
        }
        // This AssertionError is what the pause test expects for a record never sent.
        throw new AssertionError("not on the server: " + uuid);
    }

    /**
     * Reads the whole body; a URL the server does not serve throws FileNotFoundException when
     * opened.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
