/*
 * Fetches the newest version description from the update service on a background thread and, back
 * on the main thread, offers a download dialog when that version is newer. getUpdateTask hands out
 * a task that the caller must execute. doInBackground turns the HTTP answer into a JSONObject, or
 * null on any failure. onPostExecute compares it with the installed version code and shows the
 * dialog. The stored context is used both to build the dialog and to start the view intent for the
 * download link.
 */
package tv.obvatec.bambimediaplayer.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import tv.obvatec.bambimediaplayer.BuildConfig;
import tv.obvatec.bambimediaplayer.R;

/**
 * Asks the update service for the newest version and offers it in a dialog when its code is above
 * BuildConfig.VERSION_CODE. The service answers GET /version with
 * {"versionCode":7,"versionName":"1.2.6","notes":"...","url":"..."}; its base URL is the
 * "update.service.url" system property (default this machine).
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private final Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }

    public AsyncTask<Void, Void, JSONObject> getUpdateTask() {
        // A new task on each call, because an AsyncTask instance can be executed only once.
        return new UpdateTask();
    }

    private class UpdateTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // The property is read on every run, so changing it between checks points the next
            // check at another service.
            String base = System.getProperty("update.service.url", "http://127.0.0.1:25382");
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(base + "/version").openConnection();
                // Both 5000 ms limits keep an unreachable service from holding the background
                // thread for long; a timeout lands in the catch below and gives null.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // Any status other than 200 gives null, which onPostExecute treats as no update.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                InputStream is = conn.getInputStream();
                // The "\A" delimiter makes next() return the whole stream as one token; an empty
                // body becomes "", which the JSONObject constructor rejects, so it ends as null.
                Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
                String body = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
                return new JSONObject(body);
            } catch (Exception e) {
                // Connection, read and JSON errors all end here as a logged warning and a null
                // result, never as a crash.
                Log.w(TAG, "no update answer: " + e);
                return null;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }

        /**
         * No answer, or a version that is not newer, shows nothing.
         */
        @Override
        protected void onPostExecute(JSONObject version) {
            // Example: with VERSION_CODE 6, an answer of 7 shows the dialog, while 6 or a missing
            // versionCode (read as 0) does not.
            if (version == null || version.optInt("versionCode", 0) <= BuildConfig.VERSION_CODE)
                return;
            // Read once and made final so the click listener below can capture it.
            final String url = version.optString("url");
            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.update_title, version.optString("versionName")))
                    .setMessage(version.optString("notes"))
                    .setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button has no listener, so only this button leaves the
                            // app's screen.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }
}
