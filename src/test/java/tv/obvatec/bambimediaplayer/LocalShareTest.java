/*
 * Robolectric tests of the local-share screens, run against a LanMediaServer stub that serves the
 * files in stubs/media, together with the Go-backed Obvatec server and history managers. Each test
 * starts one stub, keeps it in server and stops it after the test; localShareWith also builds
 * LocalShareActivity and waits until the stub shows up in its server list. Most interactions are
 * followed by TestEnv.settle, so background work and posted UI updates have landed before the next
 * assertion. Persistence is checked by reopening the obvatec.db file in the app's files directory
 * and then querying the managers.
 */
package tv.obvatec.bambimediaplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import go.obvatec.Obvatec;
import stubs.LanMediaServer;
import tv.obvatec.bambimediaplayer.Activity.DownloadService.DownloadActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.HistoryActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.LocalShareActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.PlaylistActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.VideoActivity;
import tv.obvatec.bambimediaplayer.utils.Preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class LocalShareTest {
    /**
     * The path is relative, so it resolves against the working directory the tests run in.
     */
    private static final File MEDIA = new File("stubs/media");
    /**
     * Set by whichever test starts a stub, and may be replaced when a test restarts it. It stays
     * null if a test never starts one, which is why the cleanup checks for null.
     */
    private LanMediaServer server;

    @BeforeClass
    public static void env() throws Exception {
        TestEnv.setUp();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private LocalShareActivity localShareWith(final String name, String password) throws Exception {
        // The arguments are the media folder, the password (null for none), the server id, its
        // display name, an OS name and a port: 0 here, a fixed port when a test restarts a stub.
        server = LanMediaServer.start(MEDIA, password, "id-" + name, name, "linux", 0);
        final LocalShareActivity a = Robolectric.buildActivity(LocalShareActivity.class).setup().get();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles(a, R.id.list_title).contains(name);
            }
        }, 20000);
        return a;
    }

    /**
     * Only rows currently laid out as children of the list are read, so rows outside the
     * 480x1600dp window would be missed.
     */
    private static List<String> titles(Activity a, int id) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler_view);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) t.add(text(rv.getChildAt(i), id));
        return t;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(Activity a, int i) {
        return ((RecyclerView) a.findViewById(R.id.recycler_view)).getChildAt(i);
    }

    private static void press(Activity a, int code) throws Exception {
        TestEnv.press(a, code);
        TestEnv.settle(100);
    }

    /**
     * Pops the next recorded activity start, which getNextStartedActivity consumes, and returns
     * null if nothing was started.
     */
    private static Intent started(Activity a) throws Exception {
        TestEnv.settle(300);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Opens the context menu of row i with a long press and picks its first entry. */
    private static void removeRow(Activity a, int i) throws Exception {
        row(a, i).performLongClick();
        TestEnv.settle(200);
        // The context menu is a framework AlertDialog, unlike the support-library dialogs used for
        // adding a server and for the password.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        TestEnv.settle(200);
    }

    private static void enterPassword(String pw) throws Exception {
        // A one-element array lets the anonymous Callable hand back the dialog it found, since a
        // captured local variable cannot be reassigned.
        final Dialog[] d = {null};
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                d[0] = ShadowDialog.getLatestDialog();
                // The wait only ends on a showing support-library dialog that contains the
                // password field, not on any other dialog.
                return d[0] instanceof AlertDialog && d[0].isShowing() && d[0].findViewById(R.id.serverPwd) != null;
            }
        }, 20000);
        ((EditText) d[0].findViewById(R.id.serverPwd)).setText(pw);
        ((AlertDialog) d[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.settle(200);
    }

    private static String dbPath() {
        return RuntimeEnvironment.getApplication().getFilesDir() + "/obvatec.db";
    }

    @Test
    public void discoveredAndHandAddedServersAreListedAndOnlyHandAddedOnesRemoved() throws Exception {
        LocalShareActivity a = localShareWith("Den", null);
        // The discovered server is listed first and is labelled as found automatically.
        assertEquals(a.getString(R.string.server_type_auto), text(row(a, 0), R.id.list_subTitle));
        // CENTER on the selected server just after the list reloads (before its rows are laid out).
        ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter().notifyDataSetChanged();
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PlaylistActivity.class.getName(), started(a).getComponent().getClassName());
        // Adds a server by hand with the loopback address and a port taken from TestEnv.freePort.
        a.findViewById(R.id.local_share_add).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.server_ip)).setText("127.0.0.1");
        ((EditText) add.findViewById(R.id.server_port)).setText("" + TestEnv.freePort());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.settle(300);
        assertEquals(2, titles(a, R.id.list_title).size());
        assertEquals(a.getString(R.string.server_type_manual), text(row(a, 1), R.id.list_subTitle));
        assertEquals("127.0.0.1", text(row(a, 1), R.id.list_title));

        // The database is reopened before counting, so this checks the stored list rather than
        // anything held only in memory.
        Obvatec.GetClientInstance().OpenDatabase(dbPath());
        assertEquals(1, Obvatec.GetServerManager().getManuallyAddedServerArray().Count());

        // Clicking the hand-added server runs its check, hides the row's loading indicator again
        // and opens no screen.
        row(a, 1).performClick();
        TestEnv.settle(500);
        assertEquals(View.INVISIBLE, row(a, 1).findViewById(R.id.avloadingIndicatorView).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());

        // A long press on the discovered server shows no new dialog, so only hand-added rows offer
        // removal.
        Dialog before = ShadowDialog.getLatestDialog();
        row(a, 0).performLongClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
        removeRow(a, 1);
        assertEquals(Arrays.asList("Den"), titles(a, R.id.list_title));
        Obvatec.GetClientInstance().OpenDatabase(dbPath());
        assertEquals(0, Obvatec.GetServerManager().getManuallyAddedServerArray().Count());
        a.findViewById(R.id.local_share_downloads).performClick();
        assertEquals(DownloadActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void openingAServerAsksForItsPasswordUntilItIsRight() throws Exception {
        LocalShareActivity a = localShareWith("Safe", "secret");
        row(a, 0).performClick();
        enterPassword("wrong");
        assertNull(shadowOf(a).getNextStartedActivity());
        // The server is slow to answer the check that OK starts: the click does not wait for it.
        int port = server.getPort();
        // The stub is stopped and a bare socket takes its port. The check that OK triggers can
        // then connect but gets no answer until after the two-second timing assertion.
        server.stop();
        try (ServerSocket slow = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            long t0 = System.currentTimeMillis();
            enterPassword("secret");
            assertTrue(System.currentTimeMillis() - t0 < 2000);
            // A single read takes the check's request, and the reply is a 200 with an empty body
            // before the connection closes.
            try (Socket check = slow.accept()) {
                check.getInputStream().read(new byte[8192]);
                check.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        }
        // The stub is restarted on the same port so the playlist that OK opened can load from it.
        server = LanMediaServer.start(MEDIA, "secret", "id-Safe", "Safe", "linux", port);
        Intent open = started(a);
        assertEquals(PlaylistActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("id-Safe", open.getStringExtra(PlaylistActivity.ServerIdTag));
        assertEquals(server.getPort(), open.getLongExtra(PlaylistActivity.ServerPortTag, 0));
        // An empty path asks for the server's top folder.
        assertEquals("", open.getStringExtra(PlaylistActivity.PlaylistPathTag));
        final PlaylistActivity p = Robolectric.buildActivity(PlaylistActivity.class, open).setup().get();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return p.playlistAdapter.getItemCount() == 2;
            }
        }, 20000);
    }

    @Test
    public void aFolderListsSubFoldersFirstOpensOneAndTheDpadPlaysAFileIntoHistory() throws Exception {
        // The screen is opened directly with a hand-built intent rather than through discovery.
        server = LanMediaServer.start(MEDIA, null, "id-Den", "Den", "osx", 0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaylistActivity.class)
                .putExtra(PlaylistActivity.ServerIdTag, "id-Den")
                .putExtra(PlaylistActivity.ServerAddressTag, "127.0.0.1")
                .putExtra(PlaylistActivity.ServerPortTag, (long) server.getPort())
                .putExtra(PlaylistActivity.PlaylistPathTag, "");
        final PlaylistActivity p = Robolectric.buildActivity(PlaylistActivity.class, i).setup().get();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return p.mLoadingView.getVisibility() == View.GONE && titles(p, R.id.gridDelegateTextView).size() == 2;
            }
        }, 20000);
        // The folder comes before the file, and the file tile shows its name without the
        // extension.
        assertEquals(Arrays.asList("Holiday", "Sample Clip"), titles(p, R.id.gridDelegateTextView));
        row(p, 0).performClick();
        Intent sub = started(p);
        assertEquals("Holiday", sub.getStringExtra(PlaylistActivity.PlaylistPathTag));
        assertEquals("Holiday", sub.getStringExtra(PlaylistActivity.TitleTag));

        // The arrows move the highlight and CENTER plays the highlighted file.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT}) {
            press(p, key);
            assertEquals(key == KeyEvent.KEYCODE_DPAD_RIGHT, row(p, 1).isSelected());
            assertEquals(key == KeyEvent.KEYCODE_DPAD_LEFT, row(p, 0).isSelected());
        }
        press(p, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent play = started(p);
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // Spaces in the path are written as "+", as in form encoding.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/file?path=Sample+Clip.mp4", play.getDataString());
        assertEquals("Sample Clip", play.getStringExtra(VideoActivity.TitleTag));
        // The subtitle extra is a local file path whose bytes must equal the .srt that sits next
        // to the clip in the media folder.
        assertArrayEquals(Files.readAllBytes(new File(MEDIA, "Sample Clip.srt").toPath()),
                Files.readAllBytes(new File(play.getStringExtra(VideoActivity.SubtitleTag)).toPath()));
        // Playing a file adds it to the history, and the history item's id is passed to the
        // player.
        Obvatec.PlaylistItem h = Obvatec.GetHistoryManager().Get(0);
        assertEquals(1, Obvatec.GetHistoryManager().Count());
        assertEquals("Sample Clip.mp4", h.getItemName());
        assertEquals(h.getItemID(), play.getStringExtra(VideoActivity.ItemIdTag));

        // With live transcoding on and quality 3, the same file opens through the transcode URL
        // with that quality. The history still holds one entry, so replaying an item does not add
        // a duplicate.
        Preferences.updateLiveTrans(true);
        Preferences.updateVideoQuality(3);
        row(p, 1).performClick();
        String url = started(p).getDataString();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/transcode?path=Sample+Clip.mp4"));
        assertTrue(url, url.contains("&quality=3&"));
        assertEquals(1, Obvatec.GetHistoryManager().Count());
    }

    /**
     * Each item uses its name as its id, and is given a 600 s duration with a last position of
     * 0.5.
     */
    private void add(String serverID, String name, long urlType, String url) {
        Obvatec.PlaylistItem i = new Obvatec.PlaylistItem(new go.Seq.Ref());
        i.setServerID(serverID);
        i.setItemID(name);
        i.setItemName(name);
        i.setUrlType(urlType);
        i.setItemUrl(url);
        i.setIP("127.0.0.1");
        i.setPort(server.getPort());
        i.setDuration(600);
        i.setLastPosition(0.5f);
        Obvatec.GetHistoryManager().AddItem(i);
    }

    /**
     * The three items point at an unknown server, a local file and the running stub.
     */
    @Test
    public void historyListsPlaysAndRemovesItemsAcrossARestart() throws Exception {
        localShareWith("Den", null);
        add("gone", "Lost.mp4", Obvatec.HTTPURLTYPE, "Lost.mp4");
        add("", "Local.mp4", Obvatec.FILEURLTYPE, "/data/Local.mp4");
        add("id-Den", "Sample Clip.mp4", Obvatec.HTTPURLTYPE, "Sample Clip.mp4");
        Obvatec.GetClientInstance().OpenDatabase(dbPath());
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The history screen shows the newest item first and drops the extension. 600 s displays
        // as 00:10:00, and 0.5 × 600 = 300 s displays as 00:05:00.
        assertEquals(Arrays.asList("Sample Clip", "Local", "Lost"), titles(h, R.id.gridDelegateTextView));
        assertEquals("00:10:00", text(row(h, 0), R.id.gridDelegateSubTextView));
        assertEquals("00:05:00", text(row(h, 0), R.id.gridDelegateSubTextView2));

        row(h, 0).performClick();
        Intent play = started(h);
        assertEquals("http://127.0.0.1:" + server.getPort() + "/file?path=Sample+Clip.mp4", play.getDataString());
        assertEquals("Sample Clip.mp4", play.getStringExtra(VideoActivity.ItemIdTag));
        row(h, 1).performClick();
        // A local file is played from its stored path as the intent data.
        assertEquals("/data/Local.mp4", started(h).getDataString());
        // An item whose server is not known opens nothing and shows the lost-connection toast. A
        // known server that has stopped answering shows the unknown-error toast instead.
        row(h, 2).performClick();
        assertNull(started(h));
        assertEquals(h.getString(R.string.lost_connect), ShadowToast.getTextOfLatestToast());
        server.stop();
        row(h, 0).performClick();
        assertNull(started(h));
        assertEquals(h.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());

        removeRow(h, 1);
        assertEquals(Arrays.asList("Sample Clip", "Lost"), titles(h, R.id.gridDelegateTextView));
        // After reopening the database, two items remain and the second is Lost.mp4, so the
        // removal was stored and the stored order matches the screen.
        Obvatec.GetClientInstance().OpenDatabase(dbPath());
        assertEquals("Lost.mp4", Obvatec.GetHistoryManager().Get(1).getItemName());
        assertEquals(2, Obvatec.GetHistoryManager().Count());
    }
}
