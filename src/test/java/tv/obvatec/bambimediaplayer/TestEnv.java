package tv.obvatec.bambimediaplayer;

import android.app.Activity;
import android.view.KeyEvent;

import com.facebook.soloader.SoLoader;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.LiveTvService;
import stubs.SubtitleService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host gives the tests: free loopback ports for the app's service settings (set before the
 * first Application starts, so call setUp from @BeforeClass), the stand-in services, and a wait
 * that runs the main looper while background threads work.
 */
public final class TestEnv {

    public static void setUp() throws IOException {
        SoLoader.setInTestMode();
        if (System.getProperty("obvatec.discovery.port") != null) return;
        try (DatagramSocket udp = new DatagramSocket()) {
            System.setProperty("obvatec.discovery.port", String.valueOf(udp.getLocalPort()));
        }
        System.setProperty("cntv.service.url", "http://127.0.0.1:" + LiveTvService.start(0));
        System.setProperty("subtitle.service.url", "http://127.0.0.1:" + SubtitleService.start(0, new File("stubs/subtitles")));
        // No update service answers unless a test starts one.
        System.setProperty("update.service.url", "http://127.0.0.1:" + freePort());
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends a key's down and up through the activity, the way a remote's key reaches the screen. */
    public static void press(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Runs the main looper until the condition holds, failing after timeoutMs. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(50);
        }
    }

    /** Runs the main looper for about ms while background threads get real time. */
    public static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 25) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }
}
