/*
 * Sets up process-wide services when the app starts: crash and analytics reporting, and the
 * download manager with its folder and record database under the app's files directory. It also
 * opens the Obvatec client database with its temporary folder and starts the server manager's UDP
 * listener. A static reference to the application and a fixed pool of ten threads back the static
 * getInstance and runBackground helpers.
 */
package tv.obvatec.bambimediaplayer;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.netease.nis.bugrpt.CrashHandler;
import com.umeng.analytics.MobclickAgent;

import go.obvatec.Obvatec;
import go.downloader.Downloader;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tv.obvatec.bambimediaplayer.adapters.ServerInfoAdapter;

public class ObvatecApplication  extends Application {
    public ServerInfoAdapter serverInfoAdapter = new ServerInfoAdapter();
    private static String tempDir;
    private static ObvatecApplication instance;
    private final static String TAG = "ObvatecApplication";
    /**
     * Ten core and ten maximum threads over an unbounded queue, so extra tasks wait instead of
     * being rejected; the 3-second keep-alive only affects threads above the core size, and there
     * are none.
     */
    private ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(10,10, 3, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

    public static ObvatecApplication getInstance() {
        return instance;
    }

    public static String getTempDir() {
        return tempDir;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //set this debug mod true
        MobclickAgent.setDebugMode( true );
        MobclickAgent.setCatchUncaughtExceptions(true);
        // runBackground and getInstance read this field, so runBackground must not be called
        // before this line has run.
        instance = this;

        CrashHandler.init(getApplicationContext());
        // The same cache subfolder is passed to SetTemporaryFolder below, so getTempDir and the
        // client share one folder.
        tempDir=getCacheDir()+"/tmp";
        String path=getFilesDir().toString();
        Downloader.GetDownloadManager().Start();
        // 设置下载文件目录
        Downloader.GetDownloadManager().setDownloadFolderPath(path+"/download");
        // 打开下载记录文件
        Downloader.GetDownloadManager().OpenDatabase(path+"/downloader.db");
        // 打开SQLite数据库
        Obvatec.GetClientInstance().OpenDatabase(path+"/obvatec.db");
        // 设置临时目录，存放短期缓存文件
        Obvatec.GetClientInstance().SetTemporaryFolder(getCacheDir()+"/tmp");
        // The listener is stopped again in onTerminate.
        Obvatec.GetServerManager().StartUDPListener();

    }

    public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null; null is then returned, as it is when no process
        // has the given pid.
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs at base-context attach time, before onCreate, so classes in the extra dex files are
        // already loadable there.
        MultiDex.install(this);
    }

    public void onTerminate() {
        Obvatec.GetServerManager().StopUDPListener();
        super.onTerminate();
    }


    public static void runBackground(Runnable runnable){
        instance.mThreadPool.execute(runnable);
    }

}
