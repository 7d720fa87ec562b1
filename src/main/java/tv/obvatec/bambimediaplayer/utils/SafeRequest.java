/*
 * Runs a server-password check against the Obvatec password manager and routes the outcome to a
 * CheckSuccess callback. The constructor keeps the server id, address, port and callback so that
 * run can pass them to doRequest. A 401 result posts a password dialog to the main thread.
 * Confirming it saves the entered password for the server and schedules this same object again in
 * the background, so the check repeats until it gets 200 or another code, or the user cancels.
 */
package tv.obvatec.bambimediaplayer.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.net.HttpURLConnection;

import go.obvatec.Obvatec;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;

/**
 * Checks a server password through the Obvatec password manager. showEnterPwd posts to the main
 * looper, so doRequest may run on any thread.
 */
public class SafeRequest implements Runnable{
    /**
     * Context the dialog is built on; the dialog's layout itself is inflated from the application
     * instance.
     */
    Context mContext;
    String mServerId;
    String mIP;
    long mPort;
    CheckSuccess mCallback;

    public SafeRequest(Context cxt,String ServerID,String IP,long Port, CheckSuccess callback) {
        mContext = cxt;
        mServerId = ServerID;
        mIP = IP;
        mPort = Port;
        mCallback = callback;

    }

    /**
     * The arguments drive only this first check: a retry after 401 goes through run and uses the
     * values stored by the constructor instead.
     */
    public void doRequest(String ServerID, String IP, long Port, final CheckSuccess callback) {
        Log.e("vvv", "CheckServerPassword===" + ServerID);
        long retCode = Obvatec.GetPasswordManager().CheckServerPassword(ServerID, IP, Port);
        // No callback is called on this path; the outcome waits for the dialog.
        if(retCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            showEnterPwd();
        } else if(retCode==HttpURLConnection.HTTP_OK) {
            //request success

            Log.d("vvv", "CheckServerPassword success");
            // Runs on whatever thread called doRequest, not necessarily the main thread.
            callback.doSuccess();

        } else {
            // Every code other than 200 and 401, including other HTTP errors, ends here.
            callback.doError();
            Log.e("vvv", "CheckServerPassword fail");
        }

    }

    private void showEnterPwd() {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                LayoutInflater factory = LayoutInflater.from(ObvatecApplication.getInstance());
                final View textEntryView = factory.inflate(R.layout.enter_pwd, null);
                AlertDialog ad = new AlertDialog.Builder(mContext)
                        .setTitle( R.string.input_server_pwd )
                        .setView( textEntryView )
                        .setPositiveButton( R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // serverPwd is the password entry box defined in the layout
                                        final EditText serverPwdEditText = (EditText) textEntryView.findViewById( R.id.serverPwd );
                                        String serverPwd = serverPwdEditText.getText().toString().trim();
                                        // Keyed by the stored server id, which is the id the retry
                                        // will check.
                                        Obvatec.GetPasswordManager().SetPasswordForServer(mServerId, serverPwd);

                                        // Retries with the saved password in the background, as
                                        // the first check ran. A wrong password gives 401 again
                                        // and reopens the prompt.
                                        ObvatecApplication.runBackground(SafeRequest.this);
                                    }
                                }
                        )
                        .setNegativeButton( R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling ends the flow without calling doSuccess or
                                        // doError, so the caller gets no result.
                                        dialog.dismiss();
                                    }
                                }
                        ).create();
                ad.show();
                Log.e("SafeRequest", "CheckServerPassword error");
            }
        };

        // Posting to the main looper lets a background doRequest show the dialog on the UI thread.
        mainHandler.post(myRunnable);

    }


    @Override
    public void run() {
        doRequest(mServerId, mIP,mPort, mCallback);
    }

    /**
     * At most one of these is called per doRequest call.
     */
    public interface CheckSuccess {
        public void doSuccess();
        public void doError();
    }
}
