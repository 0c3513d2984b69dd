/*
 * Checks, under Robolectric, the a.b.c behaviour the app depends on. User saves its fields to and
 * reads them from the default SharedPreferences under fixed keys. DateManager parses and formats
 * dates in the default time zone. UrlManager/OkHttpManager requests deliver their callbacks on the
 * main thread. The network tests bind TestSupport.PORT, either with a StubServer or with a plain
 * HttpServer, and always release it in a finally block. Reply records the single callback a
 * request gets; its await polls until a result is set and then asserts the callback ran on the
 * main looper's thread.
 */
package com.zendaza.ukfh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import a.b.c.User;
import a.b.c.manager.DateManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UrlManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** The rules of the base library a.b.c that the jobs rest on and no job test covers. */
@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest {

    /**
     * The Robolectric application context that User, UrlManager and the connectivity shadow all
     * read from.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void userIsStoredUnderTheKeysOtherClassesUse() {
        User user = new User(app);
        user.userId = "7";
        user.expectDate = 1767225600000L;
        user.versionCode = 1;
        // save writes the fields into the default SharedPreferences, so the raw reads below must
        // find them under exactly these keys.
        user.save();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // MainActivity reads the due date in ms; PersonInfoFragment writes a new mobile and e-mail.
        assertEquals(1767225600000L, prefs.getLong("EXPECT_DATE", 0));
        // apply updates the in-memory preferences at once, so a User built on the next line
        // already sees the new mobile and e-mail.
        prefs.edit().putString("MOBILE", "13900000001").putString("EMAIL", "mum@example.com").apply();
        User stored = new User(app);
        assertEquals("13900000001", stored.mobile);
        assertEquals("mum@example.com", stored.email);

        // clear empties userId but, as the second check shows, leaves versionCode in place.
        stored.clear();
        assertEquals("", new User(app).userId);
        // The seen version stays, so logging out does not bring the welcome pager back.
        assertEquals(1, new User(app).versionCode);
    }

    @Test
    public void dateManagerReadsUnpaddedDatesInLocalTime() {
        // Built with millis in the default zone, so the expected value holds on a machine in any
        // time zone.
        long april1 = millis(LocalDate.of(2024, 4, 1).atStartOfDay());
        // An unpadded month parses to the same instant as the padded form.
        assertEquals(april1, DateManager.timestamp("2024-4-01", "yyyy-MM-dd"));
        assertEquals(april1, DateManager.timestamp("2024-04-01", "yyyy-MM-dd"));
        // A pattern with no day gives midnight on the first of the month, and formatting it back
        // pads the month.
        long march = DateManager.timestamp("2024-3", "yyyy-MM");
        assertEquals(millis(LocalDate.of(2024, 3, 1).atStartOfDay()), march);
        assertEquals("2024-03", DateManager.string(march, "yyyy-MM"));
        assertEquals(3, DateManager.month(march));
        // One minute before the year ends, in local time; adding 60_000 ms crosses into the next
        // year, so month and year must both flip.
        long newYearsEve = millis(LocalDateTime.of(2023, 12, 31, 23, 59));
        assertEquals(12, DateManager.month(newYearsEve));
        assertEquals(2023, DateManager.year(newYearsEve));
        assertEquals(1, DateManager.month(newYearsEve + 60_000));
        assertEquals(2024, DateManager.year(newYearsEve + 60_000));
    }

    @Test
    public void repliesArriveOnTheMainThreadWithTheStoredUsersId() throws Exception {
        // Stopped in the finally block so the port is free for the next test.
        StubServer server = StubServer.start(TestSupport.PORT);
        try {
            // Signs in and returns the stored User whose userId the reply must echo below.
            User user = TestSupport.signIn("13900000002", "secret1", 100);
            Reply wrong = new Reply();
            UrlManager.okHttp(app).path("api/userapp/login.jsp").action("checkUserLogin")
                    .put("username", "13900000002").put("password", "wrong12").post(wrong);
            // A wrong password still reaches success (ok is true); the refusal shows only in the
            // body's error_code.
            assertTrue(wrong.await().ok);
            assertEquals(11007, wrong.result.jsonObject(false).getInt("error_code"));

            // Started off the main thread, and sending no userid of its own.
            Reply info = new Reply();
            // The request carries no userid put by the caller, yet the reply echoes the signed-in
            // user's id, and await still checks that it arrives on the main thread.
            Thread other = new Thread(() -> UrlManager.okHttp(app).path("api/userapp/login.jsp")
                    .action("getMemberInfo").get(info));
            other.start();
            // join makes sure the request was issued before the test waits for its reply.
            other.join();
            assertTrue(info.await().ok);
            JSONObject json = info.result.jsonObject(false);
            assertEquals(0, json.getInt("error_code"));
            assertEquals(user.userId, json.getString("userid"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failuresTellABadReplyAFailedRequestAndNoNetworkApart() throws Exception {
        // A host that answers with a web page instead of JSON, as a Wi-Fi sign-in page does.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", TestSupport.PORT), 0);
        // Every path answers 200 with the same HTML body, whatever action is asked for.
        page.createContext("/", exchange -> {
            byte[] body = "<html>Sign in to this Wi-Fi</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Stopped in finally so the later requests in this test find nothing listening on the
        // port.
        page.start();
        Reply html = new Reply();
        try {
            UrlManager.okHttp(app).path("api/userapp/login.jsp").action("getMemberInfo").get(html);
            html.await();
        } finally {
            page.stop(0);
        }
        assertTrue(html.ok);
        // An HTTP 200 with a non-JSON body counts as success, and jsonObject(false) then gives
        // null, so callers must check for null.
        assertNull(html.result.jsonObject(false));

        // Nothing listens on the server's port now.
        Reply down = new Reply();
        UrlManager.okHttp(app).path("api/userapp/login.jsp").action("getMemberInfo").get(down);
        assertFalse(down.await().ok);
        // With the connection refused but the device online, failure reports that a network is
        // present.
        assertTrue(down.result.hasNetwork());

        // With no active network, the same failure must report hasNetwork as false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Reply offline = new Reply();
        UrlManager.okHttp(app).path("api/userapp/login.jsp").action("getMemberInfo").post(offline);
        assertFalse(offline.await().ok);
        assertFalse(offline.result.hasNetwork());
    }

    /**
     * Turns a local date-time into epoch milliseconds in the default zone, matching how
     * DateManager reads and writes dates.
     */
    private static long millis(LocalDateTime local) {
        return local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The one reply a request gets, and the thread it arrived on. */
    private static class Reply implements OkHttpManager.Callback {
        /**
         * await polls this field, so it is written last: ok and thread are set before it, and the
         * volatile write makes them visible once result is seen as non-null.
         */
        volatile OkHttpManager.Result result;
        boolean ok;
        Thread thread;

        @Override
        public void success(OkHttpManager.Result result) {
            // Set before arrived so the volatile write of result publishes it; failure leaves it
            // false.
            ok = true;
            arrived(result);
        }

        @Override
        public void failure(OkHttpManager.Result result) {
            arrived(result);
        }

        private void arrived(OkHttpManager.Result result) {
            thread = Thread.currentThread();
            this.result = result;
        }

        /**
         * Waits for the callback, checks it ran on the main looper's thread and returns this so
         * callers can chain .ok or .result.
         */
        Reply await() {
            TestSupport.waitFor("the reply", () -> result != null);
            assertSame(Looper.getMainLooper().getThread(), thread);
            return this;
        }
    }
}
