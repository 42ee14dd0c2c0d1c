package ru.alrania.caucasusradios.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * Класс плеера. Содержит методы старта и остановки аудиопотока. Умеет работать с m3u8 HLS, а также с прогрессивными потоками.
 */
public class AudioPlayer {
    /**
     * Minimum buffer in milliseconds, overwritten on every internet start from the
     * "player_buffer_size" preference given in seconds.
     */
    public static int MIN_BUFFER_SIZE = 15 * 1000; // 15 * 1000 = 15000 - Default 15 секунд

    private static SimpleExoPlayer player;
    public static PlayerView playerView;

    /**
     * Only "internet" and "local" do anything; any other source leaves the old player untouched,
     * and a null source throws NullPointerException.
     */
    public static void startPlayer(String streamUrl, String streamSource, Context context) {

        if (streamSource.equals("internet")) {
            // The previous player is stopped and released before a new one replaces the static field.
            if (player != null) {
                player.stop();
                player.release();
            }

            Uri uri = Uri.parse(streamUrl);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference is stored as a string of seconds, default "15"; a non-numeric value
            // throws NumberFormatException.
            int minBufferSize = Integer.parseInt(preferences.getString("player_buffer_size", "15"));

            // Seconds to milliseconds, e.g. 20 becomes 20000; the max buffer stays 50000, so
            // values above 50 give min above max.
            MIN_BUFFER_SIZE = minBufferSize * 1000;

            System.out.println(MIN_BUFFER_SIZE + " MIN_BUFFER_SIZE");

            // устанавливаем размер буфера
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(MIN_BUFFER_SIZE, 50000, 2500, 5000).createDefaultLoadControl();

            // подготавливаем HTTP соединение
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "caucasusradios"));

            // задаем селектор дорожек
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);

            // передаем наш trackSelector в конструктор билдера
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

            // The choice rests on a substring test, so any URL containing "m3u8" anywhere is
            // treated as HLS.
            MediaSource mediaSource;
            // Для потоков m3u8
            if (streamUrl.contains("m3u8")) {
                // новый метод инициализации, строится через фабрику;
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                player.prepare(mediaSource); // исключительно стрим
            } else {
                // Для остальных потоков
                ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                mediaSource = mediaSourceFactory.createMediaSource(uri);


                player.prepare(mediaSource);
            }

            // запускаем аудио поток
            player.setPlayWhenReady(true);

            // On any playback error the player is stopped, prepared again with the same source and
            // asked to play again.
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    player.stop();
                    player.prepare();
                    player.setPlayWhenReady(true);
                }

            });


        }

        // Local files use the default load control, so the buffer preference has no effect here.
        if (streamSource.equals("local")) {
            if (player != null) {
                player.stop();
                player.release();
            }

            Uri uri = Uri.parse(streamUrl);


            // источник данных из локального файла
            FileDataSource.Factory fileDataSourceFactory = new FileDataSource.Factory();

            // задаем селектор дорожек
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);

            // передаем наш trackSelector в конструктор билдера
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();


            // еще один вид медиа источников;
            ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(fileDataSourceFactory);
            MediaSource mediaSource = mediaSourceFactory.createMediaSource(uri);


            player.prepare(mediaSource);

            // запускаем аудио поток
            player.setPlayWhenReady(true);

            // playerView must be assigned before a local start, or this throws
            // NullPointerException; internet streams never touch it.
            playerView.setUseController(true);
            playerView.requestFocus();
            playerView.setPlayer(player);
            playerView.showController();

            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    player.stop();
                    player.prepare();
                    player.setPlayWhenReady(true);
                }

            });
        }


    }

    /**
     * Throws NullPointerException if no player was ever started.
     */
    public static void stopPlayer() {
        player.stop();

    }
}
