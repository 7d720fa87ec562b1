// Stands in for libvlc-android 2.x's IVLCVout: the video output of a MediaPlayer. Nothing is
// drawn; once the player has opened its media, attached views get onNewLayout with the video size.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public interface IVLCVout {
    interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                         int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

    void setSubtitlesView(SurfaceView subtitlesSurfaceView);

    void attachViews();

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
