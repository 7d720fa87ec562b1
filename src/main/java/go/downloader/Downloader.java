/*
 * Runs a persistent queue of HTTP file downloads for the app, keeping each task in an SQLite table
 * and in one of two in-memory lists, downloading or done. OpenDatabase loads the saved tasks,
 * CreateDownloadTask adds new ones, and Start launches worker threads; each worker's work loop
 * picks the first runnable task and download streams it to disk, resuming partial files. The
 * lists, the task states and the database are all shared under the single LOCK, and changes are
 * reported to an optional ReloadViewDelegate as row inserts, removals and throttled refreshes.
 * setDownloadFolderPath has to come before CreateDownloadTask, and OpenDatabase before tasks can
 * be persisted, because save does nothing while no database is open.
 */
package go.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;

import go.Seq;
import go.obvatec.Obvatec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static members and nested types and is never instantiated; the shared manager is
 * reached through GetDownloadManager.
 */
public abstract class Downloader {
    static {
        Seq.touch();
        // Obvatec is touched first so its class is ready when GetPlaylist builds an
        // Obvatec.PlaylistManager.
        go.obvatec.Obvatec.touch();
        init();
    }

    /**
     * Guards both task lists and the database; idle workers wait on it for a queued task.
     */
    private static final Object LOCK = new Object();

    private Downloader() {
    }

    private static void init() {
    }

    public static void touch() {
    }

    /**
     * Implemented on the Java side and passed to DownloadManager.SetReloadViewDelegate; index and
     * count are 64-bit longs: index is a row in the adapters' order (downloading, then done) and
     * count a number of rows. RefreshCells comes from worker threads while bytes arrive.
     */
    public interface ReloadViewDelegate {
        void InsertRow(final long index, final long count);

        void RemoveRow(final long index, final long count);

        void RefreshCells();
    }

    /**
     * Forwards each of the three delegate calls through native methods on the wrapped reference.
     */
    private static final class proxyReloadViewDelegate extends Seq.Proxy implements ReloadViewDelegate {
        proxyReloadViewDelegate(final Seq.Ref ref) {
            super(ref);
        }

        public native void InsertRow(final long index, final long count);

        public native void RemoveRow(final long index, final long count);

        public native void RefreshCells();
    }

    public interface CountChangedDelegate {
        void CountChanged();
    }

    private static final class proxyCountChangedDelegate extends Seq.Proxy implements CountChangedDelegate {
        proxyCountChangedDelegate(final Seq.Ref ref) {
            super(ref);
        }

        public native void CountChanged();
    }

    /**
     * Has no Java fields; Get and Set are native, and equals, hashCode and toString therefore use
     * no state.
     */
    public static final class TAtomBool extends Seq.Proxy {
        private TAtomBool(final Seq.Ref ref) {
            super(ref);
        }

        public native boolean Get();

        public native void Set(final boolean update);

        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof TAtomBool))) {
                return false;
            }
            final TAtomBool that = (TAtomBool) obj;

            return true;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("TAtomBool").append("{");
            return b.append("}").toString();
        }
    }

    /**
     * The constructor is private; GetDownloadManager returns the one shared instance. Its workers
     * download each task over HTTP into <download folder>/<item ID>/<file name> and save the
     * thumbnail beside that file, named by the item ID. The lists change only under LOCK, and the
     * workers never change them: a finished task moves to the done list on the main thread, so
     * the adapters' reads on the UI thread (Count, then Get) see a steady list.
     */
    public static final class DownloadManager extends Seq.Proxy {
        /**
         * Volatile because CreateDownloadTask reads it without LOCK. It has to be set before tasks
         * are created, since every save path is built under it.
         */
        private volatile String downloadFolderPath;
        /**
         * Both lists are final and are never swapped out in Java; OpenDatabase clears and refills
         * them in place, so references handed to adapters stay valid.
         */
        private final DownloadTaskList downloadingList = new DownloadTaskList(new Seq.Ref());
        private final DownloadTaskList doneList = new DownloadTaskList(new Seq.Ref());
        /**
         * Every caller copies this into a local before the null check, so a concurrent
         * SetReloadViewDelegate(null) cannot cause a NullPointerException between the check and
         * the call.
         */
        private volatile ReloadViewDelegate reloadViewDelegate;
        /**
         * Null until OpenDatabase succeeds; until then save skips every write, so tasks exist only
         * in memory.
         */
        private SQLiteDatabase db;
        /**
         * Read and written only under LOCK, so concurrent Start calls launch a single set of
         * workers.
         */
        private boolean started;
        /**
         * Time in milliseconds of the last RefreshCells; it is shared by workers and the main
         * thread, so refreshCells can throttle across all of them.
         */
        private volatile long lastRefresh;

        private DownloadManager(final Seq.Ref ref) {
            super(ref);
        }

        public final String getDownloadFolderPath() { return downloadFolderPath; }

        public final void setDownloadFolderPath(final String DownloadFolderPath) { downloadFolderPath = DownloadFolderPath; }

        /**
         * Opens (or creates) the task database and replaces both lists with its tasks: finished
         * ones are done, the others downloading (paused or queued as they were). Tasks of an
         * earlier database are dropped, and their workers let go of the files first.
         */
        public boolean OpenDatabase(final String dbpath) {
            // The database is opened before LOCK is taken; on failure the method returns false and
            // leaves the current database and both lists untouched.
            final SQLiteDatabase opened;
            try {
                new File(dbpath).getParentFile().mkdirs();
                opened = SQLiteDatabase.openOrCreateDatabase(dbpath, null);
                // Booleans are stored as INTEGER and read back with getInt != 0; a full_size of -1
                // means the size is unknown.
                opened.execSQL("CREATE TABLE IF NOT EXISTS tasks (id TEXT PRIMARY KEY, url TEXT, file_name TEXT,"
                        + " thumbnail_url TEXT, save_path TEXT, thumbnail_path TEXT, server_id TEXT,"
                        + " full_size INTEGER, finished INTEGER, paused INTEGER, error INTEGER, error_string TEXT)");
            } catch (SQLiteException e) {
                return false;
            }
            synchronized (LOCK) {
                // A copy is taken because LOCK.wait releases the lock, and other threads may
                // change the real lists while this thread waits.
                final ArrayList<DownloadTask> old = new ArrayList<DownloadTask>(downloadingList.items);
                old.addAll(doneList.items);
                // dropped makes each running download stop after its current buffer, and makes
                // save skip the task so its row isn't written back afterward.
                for (DownloadTask t : old) t.dropped = true;
                try {
                    // download clears isDownloading and calls notifyAll under LOCK, which wakes
                    // this loop. After an interrupt the swap goes ahead without waiting for the
                    // rest.
                    for (DownloadTask t : old) while (t.isDownloading) LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The old database is closed only after its workers have let go, so no late save
                // writes to a closed handle.
                if (db != null) db.close();
                db = opened;
                downloadingList.Clear();
                doneList.Clear();
                // ORDER BY rowid restores creation order; save updates an existing row in place,
                // so its rowid and position stay the same.
                final Cursor c = db.rawQuery("SELECT id, url, file_name, thumbnail_url, save_path, thumbnail_path, server_id,"
                        + " full_size, finished, paused, error, error_string FROM tasks ORDER BY rowid", null);
                while (c.moveToNext()) {
                    final DownloadTask t = new DownloadTask(new Seq.Ref());
                    t.id = c.getString(0);
                    t.url = c.getString(1);
                    t.fileName = c.getString(2);
                    t.thumbnailUrl = c.getString(3);
                    t.savePath = c.getString(4);
                    t.thumbnailSavePath = c.getString(5);
                    t.serverID = c.getString(6);
                    t.fullSize = c.getLong(7);
                    t.finished = c.getInt(8) != 0;
                    // A task that was downloading when the app last ran comes back unpaused and
                    // unfinished, so a worker restarts it once woken.
                    t.paused = c.getInt(9) != 0;
                    t.error = c.getLong(10);
                    t.errorString = c.getString(11);
                    // For an unfinished task the progress comes from the partial file: a 3 MiB
                    // partial gives 3145728, and a missing file gives 0.
                    t.bytesTransferred = t.finished ? t.fullSize : new File(t.savePath).length();
                    (t.finished ? doneList : downloadingList).Append(t);
                }
                c.close();
                // Wakes idle workers so they can pick up restored tasks that are not paused.
                LOCK.notifyAll();
            }
            return true;
        }

        /**
         * Builds a new playlist on each call: the tasks in the adapters' order (downloading, then
         * done), each a local file (UrlType FILEURLTYPE, ItemUrl its path).
         */
        public go.obvatec.Obvatec.PlaylistManager GetPlaylist() {
            // Unfinished tasks are included too, with the path of their partial file as ItemUrl.
            final Obvatec.PlaylistManager playlist = new Obvatec.PlaylistManager(new Seq.Ref());
            synchronized (LOCK) {
                for (DownloadTaskList list : new DownloadTaskList[]{downloadingList, doneList}) {
                    for (DownloadTask t : list.items) {
                        final Obvatec.PlaylistItem item = new Obvatec.PlaylistItem(new Seq.Ref());
                        item.setUrlType(Obvatec.FILEURLTYPE);
                        item.setItemUrl(t.savePath);
                        item.setItemID(t.id);
                        item.setItemName(t.fileName);
                        item.setServerID(t.serverID);
                        playlist.Append(item);
                    }
                }
            }
            return playlist;
        }

        public final DownloadTaskList getDownloadingList() { return downloadingList; }

        public final native void setDownloadingList(final DownloadTaskList DownloadingList);

        public final DownloadTaskList getDoneList() { return doneList; }

        public final native void setDoneList(final DownloadTaskList DoneList);

        /**
         * Null detaches the current delegate.
         */
        public void SetReloadViewDelegate(final ReloadViewDelegate reloadViewDelegate) { this.reloadViewDelegate = reloadViewDelegate; }

        public native void SetCountChangedDelegate(final CountChangedDelegate countChangedDelegate);

        /**
         * Starts getMaxDownloadCount() worker threads once; a second Start is a no-op.
         */
        public void Start() {
            // LOCK also guards started, so checking it and setting it happen as one step.
            synchronized (LOCK) {
                if (started) return;
                started = true;
                // getMaxDownloadCount is read only here, so the number of workers is fixed at the
                // first Start; with 2, the threads are downloader-0 and downloader-1.
                for (long i = 0; i < getMaxDownloadCount(); i++) {
                    final Thread worker = new Thread(new Runnable() {
                        public void run() {
                            work();
                        }
                    }, "downloader-" + i);
                    // Daemon workers do not keep the JVM alive; each one loops in work until it is
                    // interrupted.
                    worker.setDaemon(true);
                    worker.start();
                }
            }
        }

        public native void Stop();

        /**
         * Queues a download of url; the thumbnail at thumbnailUrl is fetched too. Reports its
         * result as a boolean and declares no exception: false when a task for itemID exists
         * (downloading or done) or url is not an http(s) URL.
         */
        public boolean CreateDownloadTask(final String itemID, final String fileName, final String url, final String thumbnailUrl, final String serverID) {
            try {
                // new URL throws MalformedURLException for an unknown protocol or a null url; a
                // known scheme other than http or https, such as ftp, is rejected by the check
                // below.
                final String protocol = new URL(url).getProtocol();
                if (!protocol.equals("http") && !protocol.equals("https")) return false;
            } catch (MalformedURLException e) {
                return false;
            }
            final DownloadTask t = new DownloadTask(new Seq.Ref());
            t.id = itemID;
            t.fileName = fileName;
            t.url = url;
            t.thumbnailUrl = thumbnailUrl;
            t.serverID = serverID;
            // With folder /sdcard/dl, item 42 and file a.mp4, the file goes to /sdcard/dl/42/a.mp4
            // and the thumbnail to /sdcard/dl/42/42.
            final File dir = new File(downloadFolderPath, itemID);
            t.savePath = new File(dir, fileName).getPath();
            t.thumbnailSavePath = new File(dir, itemID).getPath();
            final long row;
            synchronized (LOCK) {
                // The duplicate check and the append share one LOCK section, so two concurrent
                // calls with the same ID cannot both succeed.
                if (downloadingList.FindIndexByID(itemID) >= 0 || doneList.FindIndexByID(itemID) >= 0) return false;
                downloadingList.Append(t);
                // The new task is last in the downloading list; downloading rows come first in the
                // adapters' order, so this is also its adapter row.
                row = downloadingList.Count() - 1;
                save(t);
                // Wakes an idle worker to take the new task.
                LOCK.notifyAll();
            }
            final ReloadViewDelegate d = reloadViewDelegate;
            // The delegate is called after LOCK is released, so the UI code never runs while
            // holding it.
            if (d != null) d.InsertRow(row, 1);
            return true;
        }

        /**
         * Tasks are addressed by the same ID string that DownloadTask.getID returns and
         * DownloadTaskList.FindIndexByID looks up. Resume continues the file with an HTTP Range
         * request and clears an earlier error.
         */
        public void ResumeDownloadTask(final String idstring) { setPaused(idstring, false); }

        public void PauseDownloadTask(final String idstring) { setPaused(idstring, true); }

        /**
         * Takes the task off its list and out of the database and deletes its file and thumbnail;
         * a worker still on it stops after the buffer in hand.
         */
        public void RemoveDownloadTask(final String idstring) {
            long row;
            synchronized (LOCK) {
                // The adapter row counts downloading tasks first: a task at index 2 of the done
                // list with 5 tasks downloading is row 7.
                row = downloadingList.FindIndexByID(idstring);
                DownloadTaskList list = downloadingList;
                long index = row;
                if (row < 0) {
                    list = doneList;
                    index = doneList.FindIndexByID(idstring);
                    row = downloadingList.Count() + index;
                }
                final DownloadTask t = list.Get(index);
                // An ID found in neither list gives index -1, Get returns null, and the method
                // returns without notifying the delegate.
                if (t == null) return;
                list.Remove(index);
                // This stops a worker still on the task and makes its final save a no-op; the
                // posted completion step also checks this flag.
                t.dropped = true;
                if (db != null) db.delete("tasks", "id = ?", new String[]{idstring});
                new File(t.savePath).delete();
                new File(t.thumbnailSavePath).delete();
                // File.delete removes a directory only when it is empty, so the item folder goes
                // away only once the file and thumbnail are gone.
                new File(t.savePath).getParentFile().delete();
            }
            final ReloadViewDelegate d = reloadViewDelegate;
            if (d != null) d.RemoveRow(row, 1);
        }

        private void setPaused(final String idstring, final boolean paused) {
            synchronized (LOCK) {
                // Only downloading tasks can be paused or resumed; for a done or unknown ID,
                // FindIndexByID gives -1, Get returns null, and nothing changes.
                final DownloadTask t = downloadingList.Get(downloadingList.FindIndexByID(idstring));
                if (t == null) return;
                // Pausing a running task makes the read loop in download exit after its current
                // buffer; the partial file is kept, and the next Resume continues from its length.
                t.paused = paused;
                if (!paused) {
                    t.error = NoError;
                    t.errorString = "";
                }
                save(t);
                // Wakes idle workers so a resumed task is picked up at once.
                LOCK.notifyAll();
            }
            // Forced, so the pause or resume shows at once despite the throttle.
            refreshCells(true);
        }

        private void refreshCells(final boolean force) {
            final long now = System.currentTimeMillis();
            final ReloadViewDelegate d = reloadViewDelegate;
            // Unforced calls are limited to one per 250 ms: calls at 1000 and 1100 ms refresh
            // once, and the next refresh can come at 1250 ms.
            if (d == null || (!force && now - lastRefresh < 250)) return;
            lastRefresh = now;
            d.RefreshCells();
        }

        /**
         * Writes the task's row (values as parameters); the caller holds LOCK. The bytes already
         * transferred are not stored: the partial file's length tells them.
         */
        private void save(final DownloadTask t) {
            // Skipping dropped tasks keeps a task removed mid-download, or replaced by
            // OpenDatabase, from being written back.
            if (db == null || t.dropped) return;
            final ContentValues v = new ContentValues();
            v.put("id", t.id);
            v.put("url", t.url);
            v.put("file_name", t.fileName);
            v.put("thumbnail_url", t.thumbnailUrl);
            v.put("save_path", t.savePath);
            v.put("thumbnail_path", t.thumbnailSavePath);
            v.put("server_id", t.serverID);
            v.put("full_size", t.fullSize);
            v.put("finished", t.finished);
            v.put("paused", t.paused);
            v.put("error", t.error);
            v.put("error_string", t.errorString);
            // update returns how many rows changed; 0 means the task has no row yet, so one is
            // inserted.
            if (db.update("tasks", v, "id = ?", new String[]{t.id}) == 0) db.insert("tasks", null, v);
        }

        private void work() {
            while (true) {
                DownloadTask next = null;
                synchronized (LOCK) {
                    // The loop rescans after every wake-up, because another worker may have taken
                    // the task that prompted the notify, or the wake-up may be spurious.
                    while (next == null) {
                        for (DownloadTask t : downloadingList.items) {
                            // The first eligible task in list order wins, so queued tasks start in
                            // the order they were added.
                            if (!t.paused && !t.isDownloading && !t.finished) {
                                next = t;
                                break;
                            }
                        }
                        if (next == null) {
                            try {
                                LOCK.wait();
                            } catch (InterruptedException e) {
                                // An interrupt ends this worker thread for good.
                                return;
                            }
                        }
                    }
                    // The claim is made under the same LOCK as the scan, so two workers never take
                    // the same task.
                    next.isDownloading = true;
                }
                // Runs without LOCK held; the lock is taken again only to publish the outcome.
                download(next);
            }
        }

        /**
         * Fetches the thumbnail, then the file from where its partial copy ends (Range). A failed
         * task gets Error and ErrorString and is paused, so the user's restart (Resume) retries it.
         */
        private void download(final DownloadTask t) {
            // The outcome is gathered in locals and applied to the task under LOCK in one step at
            // the end.
            long error = NoError;
            String errorString = "";
            // True only while the file is being opened or written, so the catch can tell a local
            // save failure from a network failure.
            boolean saving = false;
            boolean complete = false;
            HttpURLConnection c = null;
            try {
                fetchThumbnail(t);
                final File file = new File(t.savePath);
                // A missing file has length 0, which means a fresh download with no Range header.
                long offset = file.length();
                c = (HttpURLConnection) new URL(t.url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                // For a 1 MiB partial the header is "bytes=1048576-".
                if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
                final int code = c.getResponseCode();
                // 416 for a file that was already whole when its task was paused or stopped.
                complete = code == 416 && offset > 0 && offset == t.fullSize;
                // A server that ignores Range answers 200 with the whole body; offset 0 makes the
                // stream below overwrite the file instead of appending.
                if (code == 200) offset = 0; // the whole file again
                if (!complete && code != 200 && code != 206) {
                    // 401 and 403 map to AuthFailError; any other unexpected status, such as 404,
                    // 500 or a 416 whose offset doesn't match, maps to UnknownError.
                    error = (code == 401 || code == 403) ? AuthFailError : UnknownError;
                    errorString = NoResponseErrorString;
                } else if (!complete) {
                    final long length = c.getContentLengthLong();
                    // For a 206 reply the Content-Length is what remains: an offset of 1000000
                    // plus 4000000 remaining gives a full size of 5000000. An unknown length (-1)
                    // keeps the size at -1, and Progress then stays at 0.
                    t.fullSize = length < 0 ? -1 : offset + length;
                    t.bytesTransferred = offset;
                    final InputStream in = c.getInputStream();
                    saving = true;
                    file.getParentFile().mkdirs();
                    // Opens the file in append mode when resuming; an error opening it still has
                    // saving set and is reported as CanNotSaveFileError.
                    try (InputStream input = in; OutputStream out = new FileOutputStream(file, offset > 0)) {
                        saving = false;
                        final byte[] buffer = new byte[64 * 1024];
                        long tick = System.currentTimeMillis();
                        long tickBytes = offset;
                        int n = 0;
                        // paused and dropped are checked before each read, so a pause or removal
                        // takes effect within one 64 KiB buffer. If the loop stops on those flags,
                        // n is not negative, so the task isn't marked complete.
                        while (!t.paused && !t.dropped && (n = input.read(buffer)) >= 0) {
                            saving = true;
                            out.write(buffer, 0, n);
                            saving = false;
                            t.bytesTransferred += n;
                            final long now = System.currentTimeMillis();
                            if (now - tick >= 250) {
                                // 524288 bytes over 250 ms gives 2097152 bytes per second.
                                t.speed = (t.bytesTransferred - tickBytes) * 1000.0 / (now - tick);
                                tick = now;
                                tickBytes = t.bytesTransferred;
                                refreshCells(false);
                            }
                        }
                        // The stream has to end with the expected total: ending at 4900000 of
                        // 5000000 counts as a lost connection, not completion.
                        complete = n < 0 && (t.fullSize < 0 || t.bytesTransferred == t.fullSize);
                        if (n < 0 && !complete) {
                            error = CanNotConnectToServerError;
                            errorString = NoResponseErrorString;
                        }
                    }
                }
            } catch (IOException e) {
                // Read failures, timeouts and connect failures leave saving false and count as
                // connection errors.
                error = saving ? CanNotSaveFileError : CanNotConnectToServerError;
                errorString = saving ? CanNotSaveFileErrorString : NoResponseErrorString;
            } finally {
                if (c != null) c.disconnect();
            }
            t.speed = 0;
            synchronized (LOCK) {
                t.isDownloading = false;
                if (error != NoError) {
                    t.error = error;
                    t.errorString = errorString;
                    // A failed task is paused, so work skips it until ResumeDownloadTask clears
                    // the error.
                    t.paused = true;
                }
                if (complete) {
                    t.finished = true;
                    // For a download of unknown size this replaces -1 with the number of bytes
                    // actually received.
                    t.fullSize = t.bytesTransferred;
                }
                // Wakes both OpenDatabase, which may be waiting for isDownloading to clear, and
                // idle workers looking for the next task.
                LOCK.notifyAll();
                save(t);
            }
            if (complete) {
                // Until this runs, the task stays in the downloading list marked finished; work
                // skips finished tasks, so no worker takes it again.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        final long from;
                        final long to;
                        synchronized (LOCK) {
                            from = downloadingList.FindIndexByID(t.id);
                            // The task may have been removed, or the lists reloaded, between the
                            // post and this run; in either case nothing moves.
                            if (t.dropped || from < 0) return;
                            downloadingList.Remove(from);
                            doneList.Append(t);
                            // The new row is the last in the combined order: with 3 still
                            // downloading and 4 done after the append, it is row 6.
                            to = downloadingList.Count() + doneList.Count() - 1;
                        }
                        final ReloadViewDelegate d = reloadViewDelegate;
                        if (d != null) {
                            d.RemoveRow(from, 1);
                            d.InsertRow(to, 1);
                        }
                        refreshCells(true);
                    }
                });
            }
            // A forced refresh shows the final state, whether paused, failed or complete, even
            // inside the throttle window.
            refreshCells(true);
        }

        /**
         * Saves the thumbnail once; the file downloads without one when it can't be had.
         */
        private static void fetchThumbnail(final DownloadTask t) {
            final File file = new File(t.thumbnailSavePath);
            // An existing thumbnail is kept, so resuming a task does not fetch it again.
            if (file.exists() || t.thumbnailUrl == null || t.thumbnailUrl.isEmpty()) return;
            try {
                final HttpURLConnection c = (HttpURLConnection) new URL(t.thumbnailUrl).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                // Any status other than 200 saves nothing and does not fail the task.
                if (c.getResponseCode() == 200) {
                    file.getParentFile().mkdirs();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        final byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
                    }
                }
                c.disconnect();
            } catch (IOException | ClassCastException e) {
                // A ClassCastException means the URL was not HTTP. Any partial thumbnail from this
                // attempt is deleted, so the existence check above does not block a retry later.
                file.delete();
            }
        }

        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof DownloadManager))) {
                return false;
            }
            final DownloadManager that = (DownloadManager) obj;

            boolean _DownloadFolderPath_this_equal = false;
            final String _DownloadFolderPaththis = getDownloadFolderPath();
            final String _DownloadFolderPaththat = that.getDownloadFolderPath();
            _DownloadFolderPath_this_equal = (_DownloadFolderPaththis == null) ? (_DownloadFolderPaththat == null) : _DownloadFolderPaththis.equals(_DownloadFolderPaththat);

            boolean _DownloadingList_this_equal = false;
            final DownloadTaskList _DownloadingListthis = getDownloadingList();
            final DownloadTaskList _DownloadingListthat = that.getDownloadingList();
            _DownloadingList_this_equal = (_DownloadingListthis == null) ? (_DownloadingListthat == null) : _DownloadingListthis.equals(_DownloadingListthat);

            boolean _DoneList_this_equal = false;
            final DownloadTaskList _DoneListthis = getDoneList();
            final DownloadTaskList _DoneListthat = that.getDoneList();
            _DoneList_this_equal = (_DoneListthis == null) ? (_DoneListthat == null) : _DoneListthis.equals(_DoneListthat);
            return _DownloadFolderPath_this_equal && _DownloadingList_this_equal && _DoneList_this_equal;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{getDownloadFolderPath(), getDownloadingList(), getDoneList()});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("DownloadManager").append("{");
            b.append("DownloadFolderPath:").append(getDownloadFolderPath()).append(",");
            b.append("DownloadingList:").append(getDownloadingList()).append(",");
            b.append("DoneList:").append(getDoneList()).append(",");
            return b.append("}").toString();
        }
    }

    /**
     * An ordered list of tasks addressed by 64-bit long indices; Move, Remove and Set return a
     * boolean and declare no exception. Every call holds LOCK, and Get returns null outside the
     * list, as FindIndexByID returns -1 for an unknown ID.
     */
    public static final class DownloadTaskList extends Seq.Proxy {
        /**
         * DownloadManager reads this list directly, always while holding LOCK.
         */
        private final ArrayList<DownloadTask> items = new ArrayList<DownloadTask>();

        private DownloadTaskList(final Seq.Ref ref) {
            super(ref);
        }

        public void Append(final DownloadTask downloadTask) { synchronized (LOCK) { items.add(downloadTask); } }

        /**
         * Linear scan returning the first match, so each ID is expected only once;
         * CreateDownloadTask rejects duplicates to keep it that way.
         */
        public long FindIndexByID(final String idstring) {
            synchronized (LOCK) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id.equals(idstring)) return i;
                }
                return -1;
            }
        }

        public native boolean Move(final long from, final long to);

        public boolean Remove(final long idx) {
            synchronized (LOCK) {
                // An index outside 0..size-1 is rejected before the int cast, so a negative or
                // oversized value cannot reach ArrayList.remove.
                if (idx < 0 || idx >= items.size()) return false;
                items.remove((int) idx);
                return true;
            }
        }

        public native boolean Set(final long idx, final DownloadTask downloadTask);

        /**
         * Bounds are checked before the int cast, which is what lets callers pass FindIndexByID's
         * -1 straight in.
         */
        public DownloadTask Get(final long idx) { synchronized (LOCK) { return (idx >= 0 && idx < items.size()) ? items.get((int) idx) : null; } }

        public long Count() { synchronized (LOCK) { return items.size(); } }

        public void Clear() { synchronized (LOCK) { items.clear(); } }

        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof DownloadTaskList))) {
                return false;
            }
            final DownloadTaskList that = (DownloadTaskList) obj;

            return true;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("DownloadTaskList").append("{");
            return b.append("}").toString();
        }
    }

    /**
     * The constructor is private; DownloadManager creates tasks (CreateDownloadTask, OpenDatabase)
     * and callers reach them through DownloadTaskList.Get. Workers write the volatile fields.
     */
    public static final class DownloadTask extends Seq.Proxy {
        /**
         * Written only while the task is being built, before it is published under LOCK, so these
         * need not be volatile.
         */
        private String id, url, thumbnailUrl, fileName, savePath, thumbnailSavePath, serverID;
        /**
         * fullSize is -1 while unknown; error holds one of the error constants, and
         * bytesTransferred grows as a worker writes.
         */
        private volatile long fullSize, bytesTransferred, error;
        /**
         * isDownloading marks the task a worker has claimed; dropped is set on removal or reload
         * and is never cleared.
         */
        private volatile boolean finished, paused, isDownloading, dropped;
        private volatile String errorString = "";
        private volatile double speed;

        private DownloadTask(final Seq.Ref ref) {
            super(ref);
        }

        public final String getID() { return id; }

        public final native void setID(final String ID);

        public final String getUrl() { return url; }

        public final native void setUrl(final String Url);

        public final String getFileName() { return fileName; }

        public final native void setFileName(final String FileName);

        public final long getFullSize() { return fullSize; }

        public final native void setFullSize(final long FullSize);

        public final long getBytesTransferred() { return bytesTransferred; }

        public final native void setBytesTransferred(final long BytesTransferred);

        public final boolean getFinished() { return finished; }

        public final native void setFinished(final boolean Finished);

        public final String getSavePath() { return savePath; }

        public final native void setSavePath(final String SavePath);

        public final String getThumbnailSavePath() { return thumbnailSavePath; }

        public final native void setThumbnailSavePath(final String ThumbnailSavePath);

        public final long getError() { return error; }

        public final native void setError(final long Error);

        public final String getErrorString() { return errorString; }

        public final native void setErrorString(final String ErrorString);

        public final String getServerID() { return serverID; }

        public final native void setServerID(final String ServerID);

        public final boolean getPaused() { return paused; }

        public final native void setPaused(final boolean Paused);

        public final boolean getIsDownloading() { return isDownloading; }

        public final native void setIsDownloading(final boolean IsDownloading);

        /**
         * The local path of the saved thumbnail, not the server's URL.
         */
        public String GetThumbnailUrl() { return thumbnailSavePath; }

        /**
         * The share transferred, from 0 to 1; 0 while the size is unknown.
         */
        public double Progress() { return fullSize > 0 ? (double) bytesTransferred / fullSize : 0; }

        public native long FileSize();

        public native long GetBytesTransferred();

        /**
         * Becomes true after download finishes the file, slightly before the task moves to the
         * done list.
         */
        public boolean IsComplete() { return finished; }

        /**
         * Measured over the last quarter second or so; 0 when the task is not downloading (a
         * worker sets it back to 0 before it lets go of the task).
         */
        public double BytesTransferdPerSecond() { return speed; }

        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof DownloadTask))) {
                return false;
            }
            final DownloadTask that = (DownloadTask) obj;

            boolean _ID_this_equal = false;
            final String _IDthis = getID();
            final String _IDthat = that.getID();
            _ID_this_equal = (_IDthis == null) ? (_IDthat == null) : _IDthis.equals(_IDthat);

            boolean _Url_this_equal = false;
            final String _Urlthis = getUrl();
            final String _Urlthat = that.getUrl();
            _Url_this_equal = (_Urlthis == null) ? (_Urlthat == null) : _Urlthis.equals(_Urlthat);

            boolean _FileName_this_equal = false;
            final String _FileNamethis = getFileName();
            final String _FileNamethat = that.getFileName();
            _FileName_this_equal = (_FileNamethis == null) ? (_FileNamethat == null) : _FileNamethis.equals(_FileNamethat);

            final boolean _FullSize_this_equal = getFullSize() == that.getFullSize();
            final boolean _BytesTransferred_this_equal = getBytesTransferred() == that.getBytesTransferred();
            final boolean _Finished_this_equal = getFinished() == that.getFinished();

            boolean _SavePath_this_equal = false;
            final String _SavePaththis = getSavePath();
            final String _SavePaththat = that.getSavePath();
            _SavePath_this_equal = (_SavePaththis == null) ? (_SavePaththat == null) : _SavePaththis.equals(_SavePaththat);

            boolean _ThumbnailSavePath_this_equal = false;
            final String _ThumbnailSavePaththis = getThumbnailSavePath();
            final String _ThumbnailSavePaththat = that.getThumbnailSavePath();
            _ThumbnailSavePath_this_equal = (_ThumbnailSavePaththis == null) ? (_ThumbnailSavePaththat == null) : _ThumbnailSavePaththis.equals(_ThumbnailSavePaththat);

            final boolean _Error_this_equal = getError() == that.getError();

            boolean _ErrorString_this_equal = false;
            final String _ErrorStringthis = getErrorString();
            final String _ErrorStringthat = that.getErrorString();
            _ErrorString_this_equal = (_ErrorStringthis == null) ? (_ErrorStringthat == null) : _ErrorStringthis.equals(_ErrorStringthat);

            boolean _ServerID_this_equal = false;
            final String _ServerIDthis = getServerID();
            final String _ServerIDthat = that.getServerID();
            _ServerID_this_equal = (_ServerIDthis == null) ? (_ServerIDthat == null) : _ServerIDthis.equals(_ServerIDthat);

            final boolean _Paused_this_equal = getPaused() == that.getPaused();
            final boolean _IsDownloading_this_equal = getIsDownloading() == that.getIsDownloading();
            return _ID_this_equal && _Url_this_equal && _FileName_this_equal && _FullSize_this_equal && _BytesTransferred_this_equal && _Finished_this_equal && _SavePath_this_equal && _ThumbnailSavePath_this_equal && _Error_this_equal && _ErrorString_this_equal && _ServerID_this_equal && _Paused_this_equal && _IsDownloading_this_equal;
        }

        @Override
        public int hashCode() {
            // Includes progress fields such as bytesTransferred, so the hash changes while the
            // task downloads.
            return Arrays.hashCode(new Object[]{getID(), getUrl(), getFileName(), getFullSize(), getBytesTransferred(), getFinished(), getSavePath(), getThumbnailSavePath(), getError(), getErrorString(), getServerID(), getPaused(), getIsDownloading()});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("DownloadTask").append("{");
            b.append("ID:").append(getID()).append(",");
            b.append("Url:").append(getUrl()).append(",");
            b.append("FileName:").append(getFileName()).append(",");
            b.append("FullSize:").append(getFullSize()).append(",");
            b.append("BytesTransferred:").append(getBytesTransferred()).append(",");
            b.append("Finished:").append(getFinished()).append(",");
            b.append("SavePath:").append(getSavePath()).append(",");
            b.append("ThumbnailSavePath:").append(getThumbnailSavePath()).append(",");
            b.append("Error:").append(getError()).append(",");
            b.append("ErrorString:").append(getErrorString()).append(",");
            b.append("ServerID:").append(getServerID()).append(",");
            b.append("Paused:").append(getPaused()).append(",");
            b.append("IsDownloading:").append(getIsDownloading()).append(",");
            return b.append("}").toString();
        }
    }

    /**
     * 最大同时下载数
     */
    public static long getMaxDownloadCount() { return 2; }

    public static native void setMaxDownloadCount(final long MaxDownloadCount);

    public static DownloadManager GetDownloadManager() { return downloadManager; }

    /**
     * Created when the class initializes, after the static block has run.
     */
    private static final DownloadManager downloadManager = new DownloadManager(new Seq.Ref());

    /**
     * download sets NoError, UnknownError, AuthFailError, CanNotConnectToServerError and
     * CanNotSaveFileError; the value is kept in the task's error field and the database's error
     * column.
     */
    public static final long NoError = 0;

    public static final long UnknownError = 1;

    public static final long NotEnoughSpaceError = 2;

    public static final long AuthFailError = 3;

    public static final long CanNotConnectToServerError = 4;

    public static final long UrlFormatError = 5;

    public static final java.lang.String UrlFormatErrorString = "Url Format Error";

    public static final long CanNotSaveFileError = 6;

    public static final java.lang.String CanNotSaveFileErrorString = "Can not save file";

    /**
     * Paired with both HTTP status failures and lost connections in download.
     */
    public static final java.lang.String NoResponseErrorString = "No Response";

    public static final java.lang.String DoneTag = "Done";

    public static final java.lang.String DownloadingTag = "Downloading";
}
