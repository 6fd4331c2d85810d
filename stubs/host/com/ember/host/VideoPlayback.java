// Stand-in for the device's video playback, which Robolectric's VideoView does not do: it plays the
// video that a started VideoView was given for the given length, in Robolectric's media player,
// telling the view's listeners that it is prepared and, at the end, complete. Nothing is decoded.
package com.ember.host;

import android.media.MediaPlayer;
import android.widget.VideoView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

public final class VideoPlayback {
    private static final int STEP_MILLIS = 100;

    private VideoPlayback() {
    }

    /** Prepares the video of the given length and tells the view, as the device does each time the view shows. */
    public static MediaPlayer prepare(VideoView view, int durationMillis) {
        ShadowVideoView video = Shadows.shadowOf(view);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(video.getVideoURIString());
            player.prepare();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        player.start();
        // Unlike VideoView, which starts its own player after this callback and skips an unset
        // listener, this hands over a separate, already started player and calls the listener
        // unchecked.
        video.getOnPreparedListener().onPrepared(player);
        return player;
    }

    public static void play(VideoView view, int durationMillis) {
        MediaPlayer player = prepare(view, durationMillis);
        for (int played = 0; played < durationMillis && view.isPlaying(); played += STEP_MILLIS) {
            ShadowLooper.idleMainLooper(STEP_MILLIS, TimeUnit.MILLISECONDS);
        }
        if (view.isPlaying()) {
            Shadows.shadowOf(view).getOnCompletionListener().onCompletion(player);
        }
    }
}
