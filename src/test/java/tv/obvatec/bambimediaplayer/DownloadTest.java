package tv.obvatec.bambimediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LanMediaServer server;
    private File source;
    private final Downloader.DownloadManager manager = Downloader.GetDownloadManager();

    @BeforeClass
    public static void env() throws Exception {
        TestEnv.setUp();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void browseMenuDownloadsOnceShowsDoneAndPlays() throws Exception {
        PlaylistActivity browse = browse(3 << 20);
        choose(list(browse), 0, R.string.info_download);
        assertNull(ShadowToast.getTextOfLatestToast());
        final Downloader.DownloadTask task = manager.getDownloadingList().Get(0);
        waitDone();
        assertTrue(Arrays.equals(md5(source), md5(new File(task.getSavePath()))));
        assertEquals(new File(task.getSavePath()).getParent(), new File(task.GetThumbnailUrl()).getParent());
        assertTrue(new File(task.GetThumbnailUrl()).length() > 0);

        choose(list(browse), 0, R.string.info_download);
        assertEquals(browse.getString(R.string.info_error_download), ShadowToast.getTextOfLatestToast());
        assertEquals(1, manager.getDoneList().Count() + manager.getDownloadingList().Count());

        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertRow(list(downloads), "Big Clip", "3M");
        assertRow(list(Robolectric.buildActivity(LiveDownloadActivity.class).setup().get()), "Big Clip", "3M");

        list(downloads).getChildAt(0).performClick();
        Intent play = shadowOf(downloads).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(task.getSavePath(), play.getData().getPath());
        assertTrue(Obvatec.GetHistoryManager().FindIndexByItemID(task.getID()) >= 0);
    }

    @Test
    public void pauseStopsBytesAndResumeFinishesAfterRestart() throws Exception {
        choose(list(browse(64 << 20)), 0, R.string.info_download);
        final Downloader.DownloadTask task = manager.getDownloadingList().Get(0);
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return task.getBytesTransferred() > 0;
            }
        }, 10000);
        choose(list(downloads), 0, R.string.pause);
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !task.getIsDownloading();
            }
        }, 5000);
        File partial = new File(task.getSavePath());
        long stopped = partial.length();
        TestEnv.settle(500);
        assertEquals(stopped, partial.length());
        assertTrue(stopped < source.length());

        manager.OpenDatabase(RuntimeEnvironment.getApplication().getFilesDir() + "/downloader.db");
        Downloader.DownloadTask reopened = manager.getDownloadingList().Get(0);
        assertTrue(reopened.getPaused());
        assertEquals(stopped, reopened.getBytesTransferred());
        choose(list(downloads), 0, R.string.restart);
        waitDone();
        assertTrue(Arrays.equals(md5(source), md5(partial)));
    }

    @Test
    public void removeTakesTheDoneTaskOffForGood() throws Exception {
        choose(list(browse(4096)), 0, R.string.info_download);
        final Downloader.DownloadTask task = manager.getDownloadingList().Get(0);
        waitDone();
        String db = RuntimeEnvironment.getApplication().getFilesDir() + "/downloader.db";
        manager.OpenDatabase(db);
        assertEquals(task.getID(), manager.getDoneList().Get(0).getID());

        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        choose(list(downloads), 0, R.string.remove);
        TestEnv.settle(100);
        assertEquals(0, list(downloads).getChildCount());
        assertFalse(new File(task.getSavePath()).exists());
        manager.OpenDatabase(db);
        assertEquals(0, manager.getDoneList().Count() + manager.getDownloadingList().Count());
    }

    private PlaylistActivity browse(long size) throws Exception {
        File dir = tmp.newFolder();
        source = new File(dir, "Big Clip.mp4");
        Random random = new Random(size);
        byte[] chunk = new byte[1 << 20];
        try (OutputStream out = new FileOutputStream(source)) {
            for (long left = size; left > 0; left -= chunk.length) {
                random.nextBytes(chunk);
                out.write(chunk, 0, (int) Math.min(left, chunk.length));
            }
        }
        server = LanMediaServer.start(dir, null, "srv-dl", "Media", "linux", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistActivity.class)
                .putExtra(PlaylistActivity.ServerIdTag, "srv-dl")
                .putExtra(PlaylistActivity.ServerAddressTag, "127.0.0.1")
                .putExtra(PlaylistActivity.ServerPortTag, (long) server.getPort())
                .putExtra(PlaylistActivity.PlaylistPathTag, "");
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
        final RecyclerView list = list(activity);
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        }, 5000);
        return activity;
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

    /** Long-presses a row and picks the context menu entry with that title. */
    private static void choose(RecyclerView list, int row, int title) {
        list.getChildAt(row).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = list.getResources().getString(title);
        for (int i = 0; i < menu.getCount(); i++) {
            if (wanted.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        fail("no " + wanted + " in the menu");
    }

    private static void assertRow(RecyclerView list, String name, String size) {
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.gridDelegateTextView)).getText().toString());
        assertEquals(size, ((TextView) list.getChildAt(0).findViewById(R.id.gridDelegateSubTextView)).getText().toString());
    }

    private static byte[] md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            return digest.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
