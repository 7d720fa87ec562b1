// Stands in for the native media engine behind the three renderer stand-ins (ExoPlayer 1, libvlc,
// ijkplayer): it decodes nothing. It opens the source (a readable local file, or an http(s) URL
// that answers a GET below 400) on a background thread and then plays on a clock of DURATION_MS.
// Results and the end are delivered on the main looper.
package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ClockPlayback {
    public static final long DURATION_MS = 60000;

    public interface Listener {
        void onOpened();
        void onOpenFailed();
        void onEnd();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private volatile int generation;
    private boolean opened, playing;
    private long base, since;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            base = DURATION_MS;
            playing = false;
            listener.onEnd();
        }
    };

    public ClockPlayback(Listener listener) {
        this.listener = listener;
    }

    /** Opens uri; a later open or close drops the result of an earlier one. */
    public void open(final String uri) {
        close();
        final int gen = generation;
        new Thread("standin-open") {
            @Override
            public void run() {
                final boolean ok = canOpen(uri);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) return;
                        if (!ok) {
                            listener.onOpenFailed();
                            return;
                        }
                        opened = true;
                        since = SystemClock.uptimeMillis();
                        schedule();
                        listener.onOpened();
                    }
                });
            }
        }.start();
    }

    /** Back to not opened at time 0; pending results and the end are dropped. */
    public void close() {
        generation++;
        main.removeCallbacks(end);
        opened = false;
        playing = false;
        base = 0;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The wish to play is kept before the source is open; the clock runs once it is. */
    public void setPlaying(boolean play) {
        if (play == playing) return;
        base = time();
        since = SystemClock.uptimeMillis();
        playing = play;
        schedule();
    }

    public long time() {
        long t = base + (opened && playing ? SystemClock.uptimeMillis() - since : 0);
        return Math.min(t, DURATION_MS);
    }

    public long duration() {
        return opened ? DURATION_MS : 0;
    }

    public void seek(long ms) {
        base = Math.max(0, Math.min(ms, DURATION_MS));
        since = SystemClock.uptimeMillis();
        schedule();
    }

    private void schedule() {
        main.removeCallbacks(end);
        if (opened && playing) main.postDelayed(end, DURATION_MS - time());
    }

    static boolean canOpen(String uri) {
        try {
            Uri u = Uri.parse(uri);
            String scheme = u.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                File f = new File(u.getPath());
                return f.isFile() && f.canRead();
            }
            if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try {
                return c.getResponseCode() < 400;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
