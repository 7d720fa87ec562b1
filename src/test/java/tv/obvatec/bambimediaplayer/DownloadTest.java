/*
 * Robolectric tests of the download flow: a stub LAN media server serves one generated file, the
 * browse screen's long-press menu starts a download through the downloader's manager, and the
 * download screens list, play, pause, restart and remove it. browse sets server, relay and source,
 * which the other tests and stop() then use. choose drives the long-press menu, and waitDone polls
 * until the done list holds one task. Results are checked through the manager's lists, its
 * reopened database, the files on disk and MD5 digests against the source. An optional relay
 * stalls answers after their first MB so that a pause can be caught mid-transfer.
 */
package tv.obvatec.bambimediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import go.downloader.Downloader;
import go.obvatec.Obvatec;
import stubs.LanMediaServer;
import tv.obvatec.bambimediaplayer.Activity.DownloadService.DownloadActivity;
import tv.obvatec.bambimediaplayer.Activity.DownloadService.LiveDownloadActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.PlaylistActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.VideoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every test reads its tasks through this manager; waitDone expects its done list to hold
     * exactly one task.
     */
    private final Downloader.DownloadManager manager = Downloader.GetDownloadManager();
    private LanMediaServer server;
    /**
     * Only set when browse is given a hold latch; closing it in stop() ends the relay's accept
     * loop.
     */
    private ServerSocket relay;
    private File source;

    @BeforeClass
    public static void env() throws Exception {
        TestEnv.setUp();
    }

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
        if (relay != null) relay.close();
    }

    @Test
    public void browseMenuDownloadsOnceShowsDoneAndPlays() throws Exception {
        // 3 << 20 is 3145728 bytes, which the download rows must show as "3M".
        PlaylistActivity browse = browse(3 << 20, null);
        choose(list(browse), R.string.info_download);
        // Starting a new download must not show a toast; the error toast is kept for the second
        // request below.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Captured while still in the downloading list so its save path and ID can be checked once
        // it is done.
        Downloader.DownloadTask task = manager.getDownloadingList().Get(0);
        waitDone();
        // Equal digests mean the saved file is byte for byte the served file.
        assertTrue(Arrays.equals(md5(source), md5(new File(task.getSavePath()))));
        // The thumbnail must sit in the same folder as the video and must not be empty.
        File thumbnail = new File(task.GetThumbnailUrl());
        assertEquals(new File(task.getSavePath()).getParent(), thumbnail.getParent());
        assertTrue(thumbnail.length() > 0);

        // Asking again for a file that is already downloaded must show the error toast and add no
        // second task.
        choose(list(browse), R.string.info_download);
        assertEquals(browse.getString(R.string.info_error_download), ShadowToast.getTextOfLatestToast());
        assertEquals(1, manager.getDoneList().Count() + manager.getDownloadingList().Count());

        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // The same finished task must appear on both the download screen and the live download
        // screen.
        for (Activity screen : new Activity[]{downloads, Robolectric.buildActivity(LiveDownloadActivity.class).setup().get()}) {
            assertRow(screen, "Big Clip", "3M");
            // A long press while the list reloads (its row has no position yet) opens no menu.
            Dialog before = ShadowDialog.getLatestDialog();
            list(screen).getAdapter().notifyDataSetChanged();
            list(screen).getChildAt(0).performLongClick();
            assertSame(before, ShadowDialog.getLatestDialog());
        }
        // Lets pending UI work finish before the row is clicked.
        TestEnv.settle(100);

        // Clicking a finished row plays the saved file in VideoActivity and must record the task
        // in the history under its ID.
        list(downloads).getChildAt(0).performClick();
        Intent play = shadowOf(downloads).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(task.getSavePath(), play.getData().getPath());
        assertTrue(Obvatec.GetHistoryManager().FindIndexByItemID(task.getID()) >= 0);
    }

    @Test
    public void pauseStopsBytesAndResumeFinishesAfterRestart() throws Exception {
        // Keeps the relay stalled after the first MB until it is counted down.
        CountDownLatch hold = new CountDownLatch(1);
        // 4 << 20 is 4194304 bytes, well past the 1 MB the relay lets through before stalling.
        choose(list(browse(4 << 20, hold)), R.string.info_download);
        final Downloader.DownloadTask task = manager.getDownloadingList().Get(0);
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Waits up to 20000 ms for the first bytes, so the pause below lands in the middle of the
        // transfer.
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return task.getBytesTransferred() > 0;
            }
        }, 20000);
        choose(list(downloads), R.string.pause);
        // Released only after the pause, so the relay lets bytes flow again and any data still
        // being written would show up in the checks below.
        hold.countDown();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !task.getIsDownloading();
            }
        }, 20000);
        File partial = new File(task.getSavePath());
        // The length must stay the same over the next 500 ms and stay below the source size, which
        // shows the transfer has really stopped.
        long stopped = partial.length();
        TestEnv.settle(500);
        assertEquals(stopped, partial.length());
        assertTrue(stopped < source.length());

        // Reopening the database reloads the tasks from disk; the paused flag and the byte count
        // must have been stored.
        manager.OpenDatabase(RuntimeEnvironment.getApplication().getFilesDir() + "/downloader.db");
        Downloader.DownloadTask reopened = manager.getDownloadingList().Get(0);
        assertTrue(reopened.getPaused());
        assertEquals(stopped, reopened.getBytesTransferred());
        // Restarting must finish the file, and equal digests show the resumed part joined the
        // partial data without a gap or an overlap.
        choose(list(downloads), R.string.restart);
        waitDone();
        assertTrue(Arrays.equals(md5(source), md5(partial)));
    }

    @Test
    public void removeTakesTheDoneTaskOffForGood() throws Exception {
        // A 4096-byte file, small enough to finish quickly.
        choose(list(browse(4096, null)), R.string.info_download);
        Downloader.DownloadTask task = manager.getDownloadingList().Get(0);
        waitDone();
        String db = RuntimeEnvironment.getApplication().getFilesDir() + "/downloader.db";
        // After reopening the database, the done task must still be listed under the same ID.
        manager.OpenDatabase(db);
        assertEquals(task.getID(), manager.getDoneList().Get(0).getID());

        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Removing must empty the list, delete the saved file and, after another reopen, leave no
        // task in either list.
        choose(list(downloads), R.string.remove);
        TestEnv.settle(100);
        assertEquals(0, list(downloads).getChildCount());
        assertFalse(new File(task.getSavePath()).exists());
        manager.OpenDatabase(db);
        assertEquals(0, manager.getDoneList().Count() + manager.getDownloadingList().Count());
    }

    @Test
    public void leavingTheScreensStopsTheirFreeSpaceRefresh() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(DownloadActivity.class, LiveDownloadActivity.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
            // Both fields are read by name through reflection, so renaming them in the screens
            // breaks this test.
            Handler handler = ReflectionHelpers.getField(c.get(), "refreshCapacityHandler");
            Runnable refresh = ReflectionHelpers.getField(c.get(), "refreshCapacityProcessor");
            // The free space refresh is queued while the screen is shown and must be gone once the
            // screen is destroyed.
            assertTrue(handler.hasCallbacks(refresh));
            c.pause().stop().destroy();
            assertFalse(handler.hasCallbacks(refresh));
        }
    }

    /**
     * Serves one file of size bytes and opens the browse screen on it; with hold, through a relay
     * that stops each answer after its first MB until hold is counted down (a stalled network).
     */
    private PlaylistActivity browse(long size, CountDownLatch hold) throws Exception {
        // A new temporary folder on each call, so each test serves only its own file.
        File dir = tmp.newFolder();
        source = new File(dir, "Big Clip.mp4");
        byte[] chunk = new byte[(int) size];
        // Seeding with the size makes the content the same on every run for a given size.
        new Random(size).nextBytes(chunk);
        try (OutputStream out = new FileOutputStream(source)) {
            out.write(chunk);
        }
        // The server id "srv-dl" is the one the browse intent passes as ServerIdTag.
        server = LanMediaServer.start(dir, null, "srv-dl", "Media", "linux", 0);
        // With a hold latch, the browse screen talks to the relay's port instead of the server's.
        long port = hold == null ? server.getPort() : relay(server.getPort(), hold);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistActivity.class)
                .putExtra(PlaylistActivity.ServerIdTag, "srv-dl")
                .putExtra(PlaylistActivity.ServerAddressTag, "127.0.0.1")
                .putExtra(PlaylistActivity.ServerPortTag, port)
                .putExtra(PlaylistActivity.PlaylistPathTag, "");
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
        final RecyclerView list = list(activity);
        // Waits up to 20000 ms until the single file row has loaded, so callers can long-press
        // child 0.
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        }, 20000);
        return activity;
    }

    private int relay(final int port, final CountDownLatch hold) throws Exception {
        // Port 0 lets the system pick a free loopback port, which the method returns.
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            public void run() {
                try {
                    // Runs until stop() closes the relay socket, which makes accept() throw and
                    // ends the loop through the catch.
                    while (true) {
                        Socket client = relay.accept();
                        Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port);
                        // The request goes upstream with no limit; only the answer coming back is
                        // subject to the hold.
                        pump(client, upstream, null);
                        pump(upstream, client, hold);
                    }
                } catch (Exception e) {
                    // closed by stop()
                }
            }
        });
        return relay.getLocalPort();
    }

    /**
     * Copies bytes from one socket to the other on its own daemon thread and closes both once the
     * input ends.
     */
    private static void pump(final Socket from, final Socket to, final CountDownLatch hold) {
        daemon(new Runnable() {
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    long sent = 0;
                    for (int n; (n = from.getInputStream().read(buffer)) > 0; sent += n) {
                        // sent counts the bytes already forwarded; with full 8192-byte reads, the
                        // 129th read finds sent at 1048576 and waits for the latch before
                        // forwarding.
                        if (hold != null && sent >= 1 << 20) hold.await();
                        to.getOutputStream().write(buffer, 0, n);
                    }
                    // Closing both sides at end of input passes the end of the answer on to the
                    // other socket.
                    from.close();
                    to.close();
                } catch (Exception e) {
                    // a side closed
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        // Daemon threads, so pumps still blocked on the latch or on a read do not keep the JVM
        // running.
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void waitDone() throws Exception {
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getDoneList().Count() == 1;
            }
        }, 20000);
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /** Long-presses the first row and picks the context menu entry with that title. */
    private static void choose(RecyclerView list, int title) {
        // Long-pressing the first row opens the context menu as the latest dialog; the entry is
        // found by its text and clicked by position.
        list.getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = list.getResources().getString(title);
        for (int i = 0; i < menu.getCount(); i++) {
            if (wanted.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        // Fails the test when the menu has no entry with that title.
        fail("no " + wanted + " in the menu");
    }

    private static void assertRow(Activity activity, String name, String size) {
        // Takes the row bound to adapter position 0 and checks its title and size texts.
        RecyclerView.ViewHolder row = list(activity).findViewHolderForAdapterPosition(0);
        assertEquals(name, ((TextView) row.itemView.findViewById(R.id.gridDelegateTextView)).getText().toString());
        assertEquals(size, ((TextView) row.itemView.findViewById(R.id.gridDelegateSubTextView)).getText().toString());
    }

    private static byte[] md5(File file) throws Exception {
        // Digests the file in 64 KiB reads, so a file of several MB is never held in memory all at
        // once.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            return digest.digest();
        }
    }
}
