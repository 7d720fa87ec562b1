package tv.obvatec.bambimediaplayer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import go.cntv.Cntv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.players.exoPlayer.Channel;

/**
 * Small static helpers shared by the screens and adapters.
 */
public class MyUtils {
    private static final String TAG = "MyUtils";
    private static final String PREF_FIRST_ENTER = "pref_first_enter";
    private static final long EXIT_INTERVAL = 2000;
    private static long lastBackTime = 0;

    /**
     * True only on the first call after installation; the flag is stored at once.
     */
    public static boolean isFirstEnter(Context context) {
        SharedPreferences pref = Preferences.getPreferences(context);
        boolean first = pref.getBoolean(PREF_FIRST_ENTER, true);
        if (first)
            pref.edit().putBoolean(PREF_FIRST_ENTER, false).apply();
        return first;
    }

    /**
     * The first BACK only shows a hint; a second one within 2 s finishes the activity.
     */
    public static void confirmExit(Activity activity) {
        long now = System.currentTimeMillis();
        if (now - lastBackTime < EXIT_INTERVAL) {
            lastBackTime = 0;
            activity.finish();
        } else {
            lastBackTime = now;
            Toast.makeText(activity, R.string.confirm_exit, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks before leaving; "yes" finishes the activity, "no" only closes the dialog.
     */
    public static void confirmExitDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.confirm_exit_dialog)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public static boolean isPortrait() {
        return ObvatecApplication.getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The file name without its extension, e.g. "movie.part1.mkv" gives "movie.part1".
     */
    public static String getItemTitle(String fileName) {
        if (fileName == null)
            return "";
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Re-encodes a text file that is not valid UTF-8 (read as GBK) to UTF-8 in place. Returns
     * true when the file exists and is UTF-8 afterwards; false for an empty path, a missing file
     * or an I/O error.
     */
    public static boolean convertToUTF8(String path) {
        if (isEmpty(path) || !new File(path).isFile())
            return false;
        try {
            byte[] data = readAll(new FileInputStream(path));
            try {
                Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(data));
            } catch (CharacterCodingException e) {
                String text = new String(data, "GBK");
                OutputStream os = new FileOutputStream(path);
                os.write(text.getBytes("UTF-8"));
                os.close();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "convertToUTF8 " + path, e);
            return false;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Warns with a toast when the active network is missing or not Wi-Fi.
     */
    public static void confirmWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI)
            Toast.makeText(context, R.string.not_wifi_warning, Toast.LENGTH_LONG).show();
    }

    /**
     * The live channel list shipped in assets/channels.json, in list order (rows typed "stream" are
     * channels, "catetory" rows headings). Empty when the file can't be read.
     */
    public static ArrayList<Channel> getPlaylist() {
        ArrayList<Channel> list = new ArrayList<>();
        try {
            byte[] data = readAll(ObvatecApplication.getInstance().getAssets().open("channels.json"));
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new Channel(o.getString("type"), o.getString("channelId"),
                        o.getString("displayName"), o.getString("channelIndex")));
            }
        } catch (Exception e) {
            Log.e(TAG, "getPlaylist", e);
        }
        return list;
    }

    /**
     * The stream URLs of a live channel, from the live-TV service; empty on failure.
     */
    public static ArrayList<String> getChannelSignals(String channelId) {
        ArrayList<String> list = new ArrayList<>();
        Cntv.LivePlaybackStruct playback = Cntv.GetPlaybackStruct(channelId);
        for (long i = 0; i < playback.Count(); i++)
            list.add(playback.Get(i).getUrl());
        return list;
    }

    /**
     * Seconds as "hh:mm:ss", e.g. 3725 gives "01:02:05".
     */
    public static String timeFormate(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * Saves the URL's body to path, creating missing folders. Blocks the calling thread; returns
     * false when the answer is not 200 or the transfer fails.
     */
    public static boolean downloadFile(String url, String path) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            File file = new File(path);
            file.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(file);
            os.write(readAll(conn.getInputStream()));
            os.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "downloadFile " + url, e);
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = is.read(buf)) > 0)
                bos.write(buf, 0, n);
        } finally {
            is.close();
        }
        return bos.toByteArray();
    }

    /**
     * Sets up a screen's list as PlaylistActivity does: a margin around each cell, a list in
     * portrait or a grid of num_columns in landscape, then the adapter. The adapter's D-pad
     * navigation knows exactly these two layout managers and reads the one set before setAdapter.
     */
    public static void initRecyclerView(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        Context context = recyclerView.getContext();
        final int numColumns = context.getResources().getInteger(R.integer.num_columns);
        final int cellMargin = (int) context.getResources().getDimension(R.dimen.cell_margin);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(cellMargin, cellMargin, cellMargin, cellMargin);
            }
        });
        if (isPortrait()) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, numColumns, LinearLayoutManager.VERTICAL, false));
        }
        recyclerView.setAdapter(adapter);
    }
}
