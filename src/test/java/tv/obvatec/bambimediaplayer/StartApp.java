/*
 * Runs the app under Robolectric with native graphics in a 960 × 540 dp landscape television
 * configuration at mdpi, so the screen can be printed and drawn to a PNG. The services come up
 * first and go down last. Between them, the main looper clock and real time advance together in
 * 100 ms steps, and every started intent and showing dialog is reported.
 */
package tv.obvatec.bambimediaplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start command (mvn -q -Pstart): starts the stand-in services from stubs/, then the app as its
 * manifest declares it (Application, then MainActivity) in Robolectric, lets it run on its main
 * looper, prints the screen's views and dialogs and saves target/screenshot.png.
 * -Dstart.activity=<class> starts another activity of the manifest instead, with
 * -Dstart.extras=key=value;key=value and -Dstart.data=<uri>; -Dstart.seconds sets how long it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Services.startAll();
        // A device sets nativeLibraryDir; under the host Fresco's SoLoader runs in test mode.
        SoLoader.setInTestMode();
        // start.activity must be a fully qualified class name; MainActivity is used when it is not
        // set.
        Class<?> cls = Class.forName(System.getProperty("start.activity", MainActivity.class.getName()));
        Intent intent = new Intent(ObvatecApplication.getInstance(), cls);
        // Only the first = splits a pair, so a=b=c gives key a and value b=c; empty pairs and
        // pairs that start with = are skipped, and every extra is a String.
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if (System.getProperty("start.data") != null) intent.setData(Uri.parse(System.getProperty("start.data")));
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup().get();
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "5"));
        // Each step idles the looper for 100 ms of its clock and sleeps 100 ms of real time so
        // background threads can post their work; the default of 5 seconds is 50 steps.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== " + cls.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        // Drains, in order, every activity the app asked to start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            System.out.println("== started: " + next.getComponent().getShortClassName());
            next = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero size, so a window that was never laid out still gets
        // a 1 × 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Only dialogs still showing are printed and drawn, centred over the screen: a 600 px
        // dialog on the 960 px root is shifted by (960 − 600) / 2 = 180.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View d = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            print(d, "");
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
        Services.stopAll();
    }

    private static void print(View view, String indent) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without a positive ID, such as NO_ID (-1), print without a name.
        String id = view.getId() > 0 && view.getResources() != null ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
