/*
 * Starts the app from its launcher intent with Robolectric's native graphics, on a 360x640dp xhdpi
 * screen. It follows each activity that the previous one starts, up to five, and saves a PNG of
 * each screen. Before the loop it starts the stub server, points both file prefixes at the server,
 * turns Bluetooth on, creates the device object and registers media info for the alarm sound. The
 * server is stopped in finally, whatever happens.
 */
package com.zendaza.ukfh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.adapter.HistoryListAdapter;
import com.zendaza.ukfh.service.DownloaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.device.ShadowSp102BluetoothDevice;
import stub.device.Sp102Device;
import stub.server.StubServer;

/**
 * Starts the app as a phone would, under Robolectric (README: mvn test -Dtest=StartApp). It does
 * only the host's part: the stub server and an SP-102 stand-in in range, the file host setting,
 * the alarm sound's media info, the launcher activity with no extras, then each activity the app
 * starts in turn, saving a PNG of every screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowSp102BluetoothDevice.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(TestSupport.PORT);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The history adapter copies the downloader's prefix, so both fetch files from the
            // stub server's files/ path.
            DownloaderService.prefix = server.baseUrl() + "files/";
            HistoryListAdapter.prefix = DownloaderService.prefix;
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            new Sp102Device("SP-102 0001", "00:11:22:33:44:55", 1, 2);
            // Registers a 500 ms duration for the alarm resource; the shadow player errors on a
            // data source that has no media info.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                    + app.getPackageName() + "/" + R.raw.alarm)), new ShadowMediaPlayer.MediaInfo(500, 0));

            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, ContainerActivity.class);
            // Ends after screen 5, or sooner when an activity starts nothing and
            // getNextStartedActivity returns null.
            for (int screen = 1; intent != null && screen <= 5; screen++) {
                // Loads whichever class the previous activity started and builds it with that
                // intent, so its extras are passed on.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // Half a second of main-looper time lets posted and delayed work draw the screen
                // before it is captured.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                save(activity.getWindow().getDecorView(), "screen-" + screen + ".png");
                // Two more seconds let delayed work run, such as a timed start of the next
                // activity.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    private static void save(View view, String name) throws Exception {
        // The decor view's laid-out size; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The screenshot.dir system property overrides target; nothing here creates the directory,
        // so it must already exist.
        File out = new File(System.getProperty("screenshot.dir", "target"), name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen " + name + " -> " + out);
    }
}
