// Stands in for ExoPlayer r1.x's ExoPlaybackException: the error passed to ExoPlayer.Listener.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
