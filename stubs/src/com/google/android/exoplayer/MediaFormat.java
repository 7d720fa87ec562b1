// Stands in for ExoPlayer r1.x's MediaFormat: only the fields MyExoPlayer reads.
package com.google.android.exoplayer;

public final class MediaFormat {
    public final String mimeType;
    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;

    public MediaFormat(String mimeType, int width, int height, float pixelWidthHeightRatio) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }
}
