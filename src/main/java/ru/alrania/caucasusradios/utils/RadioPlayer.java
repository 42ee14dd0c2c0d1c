/*
 * Holds one process-wide ExoPlayer behind static start and stop calls. startPlayer replaces any
 * existing player with a new one built for the given URL, picking an HLS source when the URL
 * contains "m3u8" and a progressive source otherwise, and starts it at once. stopPlayer stops the
 * current instance without releasing it, so the next start releases it.
 */
package ru.alrania.caucasusradios.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class RadioPlayer {

    /**
     * Replaced on each startPlayer call; null until the first one.
     */
    private static SimpleExoPlayer player;

    public static void startPlayer(String streamLink, Context context){
        // The old player is stopped and released before the new one takes its place.
        if(player != null){
            player.stop();
            player.release();
        }


        Uri uri = Uri.parse(streamLink);
        // HTTP requests carry a user agent built from the app context and "caucasusradios".
        DefaultHttpDataSourceFactory factory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "caucasusradios"));
        DefaultTrackSelector selector = new DefaultTrackSelector(context);
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(selector).build();

        // A URL ending in "/live/playlist.m3u8" goes to HlsMediaSource, while one ending in ".mp3"
        // goes to ProgressiveMediaSource.
        if(streamLink.contains("m3u8")){
            HlsMediaSource source = new HlsMediaSource.Factory(factory).createMediaSource(uri);
            player.prepare(source);
        } else {
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
            player.prepare(source);
        }

        // Playback begins as soon as enough of the source is buffered.
        player.setPlayWhenReady(true);

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // On any playback error the player stops, prepares the same source again and
                // requests play again.
                player.stop();
                player.prepare();
                player.setPlayWhenReady(true);
            }
        });
    }

    public static void stopPlayer(){
        player.stop();
    }
}
