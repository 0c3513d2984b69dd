package com.zendaza.ukfh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.download.Downloader;
import com.zendaza.ukfh.download.LoadInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** The multi-thread Downloader that the history lists use, against the stub's file host. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * A paused download goes on where each of its threads stopped, also in a new Downloader (as
     * after a restart), and the file ends byte-identical to the server's.
     */
    @Test
    public void resumesWherePausedAndEndsByteIdentical() throws Exception {
        StubServer server = StubServer.start(TestSupport.PORT);
        try {
            Context app = RuntimeEnvironment.getApplication();
            byte[] data = new byte[200000];
            new Random(7).nextBytes(data);
            TestSupport.putFile("resume.data", data);
            String url = TestSupport.BASE + "files/resume.data";
            File local = new File(app.getFilesDir(), "resume.data");
            int[] messages = {0};
            int[] bytes = {0};
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    assertEquals(1, msg.what);
                    messages[0]++;
                    bytes[0] += msg.arg1;
                }
            };

            Downloader first = new Downloader(url, local.getPath(), 4, app, handler, new FH());
            LoadInfo info = first.getDownloaderInfo();
            assertEquals(data.length, info.getFileSize());
            assertEquals(0, info.getComplete());
            // Held, the server lets no bytes through until the pause: each thread writes one chunk.
            synchronized (server) {
                first.download();
                first.pause();
            }
            TestSupport.waitFor("the four threads to stop", () -> messages[0] == 4);
            int done = bytes[0];
            assertTrue(done > 0 && done < data.length);

            Downloader second = new Downloader(url, local.getPath(), 4, app, handler, new FH());
            info = second.getDownloaderInfo();
            assertEquals(data.length, info.getFileSize());
            assertEquals(done, info.getComplete());
            second.download();
            TestSupport.waitFor("the rest of the file", () -> bytes[0] == data.length);
            assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        } finally {
            server.stop();
        }
    }
}
