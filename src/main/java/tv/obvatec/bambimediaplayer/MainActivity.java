/*
 * Shows the home menu and opens each section from it. On creation it starts two update checks and
 * keeps the screen on; on each resume it shows the introduction screen when MyUtils.isFirstEnter
 * returns true. The click handler opens the chosen section by view id and passes its menu label as
 * a "title" extra. Pause and resume report to the analytics agent, and the back key asks for exit
 * confirmation instead of closing the activity.
 */
package tv.obvatec.bambimediaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import tv.obvatec.bambimediaplayer.Activity.LiveService.LiveActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.HistoryActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.LocalShareActivity;
import tv.obvatec.bambimediaplayer.guide.AppIntoActivity;
import tv.obvatec.bambimediaplayer.setting.SettingsActivity;
import tv.obvatec.bambimediaplayer.update.UpdateManager;
import tv.obvatec.bambimediaplayer.utils.MyUtils;

public class MainActivity extends AppCompatActivity {
    final String TAG = "MainActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before update(this) so that it applies to this check.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

        UpdateManager updateManager = new UpdateManager(this);
        // Runs on every onCreate, so a recreated activity starts the update task again.
        updateManager.getUpdateTask().execute();
        //set always screenOnFlag
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume; both calls must stay in matching
        // lifecycle callbacks.
        MobclickAgent.onPause( this );
        Log.v(TAG,"onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG,"onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check if it first enter
        if( MyUtils.isFirstEnter(this) )
        {
            popGuideActivity(); // this will pop the app introduction activity
        }
        MobclickAgent.onResume( this );
    }

    /**
     * pop guide activity only the first time which run this app
     */
    private void popGuideActivity()
    {
        Intent intent = new Intent(this,AppIntoActivity.class);
        startActivity(intent);
    }

    /**
     * Dispatches on the clicked view's id. Each section is opened with its menu label as the
     * "title" extra, so the next screen can show the same text; ids not listed here do nothing.
     */
    public void onClickEvent(View view){

        int viewID = view.getId();

        switch (viewID){
            case R.id.item_local_share:{
                Intent intent = new Intent(this,LocalShareActivity.class);
                intent.putExtra("title",getResources().getString(R.string.menu_local_share));
                startActivity(intent);
                break;
            }
            case R.id.item_live_video:
            {
                Intent intent = new Intent(this, LiveActivity.class);
                intent.putExtra("title",getResources().getString(R.string.menu_live_broadcast));
                startActivity(intent);
                break;
            }
            // Only shows a short toast; no activity is started for this item.
            case R.id.item_daily_choice:
                Toast.makeText(getApplicationContext(),R.string.comming_soon,Toast.LENGTH_SHORT).show();
                break;
            case R.id.item_history:
            {
                Intent intent = new Intent(this, HistoryActivity.class);
                intent.putExtra("title",getResources().getString(R.string.menu_history));
                startActivity(intent);
                break;
            }
            case R.id.item_settings:
            {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("title",getResources().getString(R.string.menu_settings));
                startActivity(intent);
                break;
            }
            // A new dialog is built on each click and has no buttons, only a title and a message.
            case R.id.item_my_account:{
                AlertDialog.Builder builder  = new AlertDialog.Builder(this);
                AlertDialog alertDialog =  builder.setTitle(R.string.help_dialog_title)
                        .setMessage(R.string.help_dialog_content)
                        .create();
                alertDialog.show();
            }
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key on ACTION_DOWN is consumed; its ACTION_UP and every other key go to
        // the default dispatch.
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        switch (action){
            case KeyEvent.ACTION_DOWN:
                switch (keyCode){
                    case KeyEvent.KEYCODE_BACK:
                        // Returning true keeps the activity from finishing by itself and leaves
                        // exiting to MyUtils.confirmExit.
                        MyUtils.confirmExit(this);
                        return true;
                    default:
                        return super.dispatchKeyEvent(event);
                }
        }
        return super.dispatchKeyEvent(event);
    }
}
