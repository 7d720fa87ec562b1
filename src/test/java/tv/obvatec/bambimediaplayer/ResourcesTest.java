/*
 * Inflates the app's layouts and checks that each view ID the code looks up exists with the
 * expected class, then checks that VerticalScrollTextView draws its lines higher on each draw.
 * Each layout row is a layout ID followed by ID-and-class pairs, and a nested array such as cell
 * is spliced in as further pairs.
 */
package tv.obvatec.bambimediaplayer;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.wang.avi.AVLoadingIndicatorView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.obvatec.bambimediaplayer.Components.RoundProgressBar;
import tv.obvatec.bambimediaplayer.Components.VerticalScrollTextView;
import tv.obvatec.bambimediaplayer.guide.AppIntoActivity;
import tv.obvatec.bambimediaplayer.players.ijkPlayer.IjkVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @BeforeClass
    public static void env() throws Exception {
        TestEnv.setUp();
    }

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        // The activity only supplies resources and a layout inflater for the layouts under test.
        Activity a = Robolectric.buildActivity(AppIntoActivity.class).setup().get();
        // Fresco has to be initialised before any layout holding a SimpleDraweeView is inflated.
        Fresco.initialize(ObvatecApplication.getInstance());
        Class<?> tv = TextView.class, rv = RecyclerView.class, avl = AVLoadingIndicatorView.class,
                img = SimpleDraweeView.class, vg = ViewGroup.class;
        // Shared by the grid, card and download delegates, which all carry these four views.
        Object[] cell = {R.id.gridDelegateTextView, tv, R.id.gridDelegateSubTextView, tv,
                R.id.gridDelegateSubTextView2, tv, R.id.gridDelegateImageView, img};
        Object[][] layouts = {
                {R.layout.recyclerview_layout, R.id.textViewTitle, tv, R.id.recycler_view, rv, R.id.avloadingIndicatorView, avl},
                {R.layout.activity_local_share, R.id.textViewTitle, tv, R.id.recycler_view, rv,
                        R.id.local_share_add, View.class, R.id.local_share_clear, View.class, R.id.local_share_downloads, View.class},
                {R.layout.dialog_add_server, R.id.server_ip, EditText.class, R.id.server_port, EditText.class},
                {R.layout.enter_pwd, R.id.serverPwd, EditText.class},
                {R.layout.list_delegate, R.id.list_title, tv, R.id.list_subTitle, tv, R.id.list_imageView, img,
                        R.id.avloadingIndicatorView, avl},
                {R.layout.grid_delegate, cell},
                {R.layout.card_delegate, cell, R.id.roundProgressBar, RoundProgressBar.class},
                {R.layout.download_list_delegate, cell, R.id.roundProgressBar, RoundProgressBar.class},
                {R.layout.list_live_delegate, R.id.gridDelegateTextView, tv},
                {R.layout.activity_player_layout, R.id.subtitle_view, tv, R.id.video_frame, AspectRatioFrameLayout.class,
                        R.id.controlbar, RelativeLayout.class, R.id.video_title, tv, R.id.media_progress, SeekBar.class,
                        R.id.time_total, tv, R.id.time_current, tv, R.id.video_surface, SurfaceView.class,
                        R.id.avloadingIndicatorView, avl, R.id.player_overlay_tracks, ImageView.class},
                {R.layout.activity_live_player, R.id.channelIndex, tv, R.id.avloadingIndicatorView, avl,
                        R.id.video_view, IjkVideoView.class, R.id.recycler_view, rv, R.id.recycler_view_root, vg},
                {R.layout.live_tv_player_layout, R.id.shutter, View.class, R.id.video_frame, AspectRatioFrameLayout.class,
                        R.id.surface_view, SurfaceView.class, R.id.avloadingIndicatorView, avl, R.id.channelIndex, tv,
                        R.id.recycler_view, rv, R.id.recycler_view_root, vg},
                {R.layout.activity_download_layout, R.id.swipe_layout, SwipeRefreshLayout.class, R.id.recycler_view, rv,
                        R.id.text_capacity, tv},
                {R.layout.activity_track_select, R.id.viewpager, ViewPager.class, R.id.sliding_tabs, TabLayout.class},
                {R.layout.fragment_track_select, R.id.track_list_view, RadioGroup.class, R.id.search_subtitle_bar, vg,
                        R.id.subtitle_keys, EditText.class, R.id.search_button, ImageView.class, R.id.search_text, tv,
                        R.id.subtitle_search_loader, avl, R.id.select_view, vg},
        };
        Resources res = a.getResources();
        for (Object[] row : layouts) {
            // A FrameLayout parent lets layout params resolve, while attachToRoot false keeps the
            // inflated view detached.
            View root = a.getLayoutInflater().inflate((Integer) row[0], new FrameLayout(a), false);
            List<Object> ids = new ArrayList<>();
            for (int i = 1; i < row.length; i++) {
                // Flattens everything after the layout ID into one list of alternating IDs and
                // classes.
                ids.addAll(Arrays.asList(row[i] instanceof Object[] ? (Object[]) row[i] : new Object[]{row[i]}));
            }
            for (int i = 0; i < ids.size(); i += 2) {
                View v = root.findViewById((Integer) ids.get(i));
                // A missing ID gives null and isInstance(null) is false, so absent views fail as
                // well as views of the wrong class; the message names both entries, as in
                // activity_player_layout: subtitle_view.
                assertTrue(res.getResourceEntryName((Integer) row[0]) + ": " + res.getResourceEntryName((Integer) ids.get(i)),
                        ((Class<?>) ids.get(i + 1)).isInstance(v));
            }
            // In the track screen, the radio group must also be the first child of select_view.
            if ((Integer) row[0] == R.layout.fragment_track_select) {
                assertEquals(R.id.track_list_view, ((ViewGroup) root.findViewById(R.id.select_view)).getChildAt(0).getId());
            }
        }
    }

    @Test
    public void verticalScrollTextViewMovesMultiLineTextUpOnEachDraw() {
        VerticalScrollTextView v = new VerticalScrollTextView(Robolectric.buildActivity(AppIntoActivity.class).setup().get());
        // Three lines, measured and laid out in an exact 300 × 100 box.
        v.setText("one\ntwo\nthree");
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 300, 100);
        final List<Float> ys = new ArrayList<>();
        // Records only the y of each drawText call; nothing is painted.
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                ys.add(y);
            }
        };
        v.onDraw(canvas);
        v.onDraw(canvas);
        // Two draws of three lines give six y values; y grows down the lines, and the second
        // draw's first line sits 0.4 above the first draw's, so one draw moves the text up by 0.4.
        assertEquals(6, ys.size());
        assertTrue(ys.get(0) < ys.get(1));
        assertEquals(ys.get(0) - 0.4f, ys.get(3), 0.001f);
    }
}
