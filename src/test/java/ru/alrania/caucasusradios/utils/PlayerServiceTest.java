package ru.alrania.caucasusradios.utils;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.telephony.TelephonyManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.hls.HlsManifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** Streams: python3 stubs/stream_server.py. The stop branch runs in PlayerActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    public static final String MP3 = "http://127.0.0.1:8765/stream/alpha.mp3";

    static void callState(int state) {
        // Sets the call state on the shadow TelephonyManager, which the service hears once it
        // listens, as the ringing test shows.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    /** The host's part: an MP3 decoder (Robolectric has none) that runs codec, and the call state. */
    static void decoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        // Input buffers of 4096 bytes and output buffers of 4608; codec is run on each buffer.
        ShadowMediaCodec.addDecoder("mp3", new ShadowMediaCodec.CodecConfig(4096, 4608, codec));
        MediaCodecUtil.clearDecoderInfoCache(); // an earlier test may have cached "no decoder"
        // Starts from a known state rather than one an earlier test left; the first test shows
        // playback still starts under OFFHOOK.
        callState(CALL_STATE_OFFHOOK);
    }

    /** The host's part with a working decoder, set before onCreate listens. */
    public static ServiceController<PlayerService> startService(Intent start) {
        // Each output buffer gets up to 4608 zero bytes; the Math.min keeps the write within what
        // remains.
        decoder((in, out) -> out.put(new byte[Math.min(out.remaining(), 4608)]));
        return Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
    }

    /** RadioPlayer's ExoPlayer once it plays (at most 15 s). */
    public static SimpleExoPlayer playing() throws Exception {
        return playing(RadioPlayer.class);
    }

    static SimpleExoPlayer playing(Class<?> holder) throws Exception {
        Field f = holder.getDeclaredField("player");
        f.setAccessible(true);
        // 150 rounds of 100 ms looper time plus 100 ms real sleep give the 15 s limit. The field
        // must already be non-null at the first check; on timeout the player is still returned and
        // the caller's assertion fails.
        for (int i = 0; i < 150 && !((SimpleExoPlayer) f.get(null)).isPlaying(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // Read again, so a player that replaced the first one during the wait is the one returned.
        return (SimpleExoPlayer) f.get(null);
    }

    @Test
    public void ringingStopsAnsweringKeepsStoppedIdleResumesHls() throws Exception {
        ServiceController<PlayerService> sc = startService(new Intent(RuntimeEnvironment.getApplication(), PlayerService.class)
                .setAction(PlayerConstants.ACTION.STARTFOREGROUND_ACTION)
                .putExtra(PlayerService.KEY_STREAM, "http://127.0.0.1:8765/hls/gamma/index.m3u8"));
        SimpleExoPlayer player = playing();
        assertTrue(player.isPlaying());
        // An HlsManifest shows the .m3u8 stream went through the HLS source.
        assertTrue(player.getCurrentManifest() instanceof HlsManifest);
        callState(CALL_STATE_RINGING);
        // Ringing takes effect at once, with no looper idling between the call and the check.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        callState(CALL_STATE_OFFHOOK);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        callState(CALL_STATE_IDLE);
        // Polls the field again, since resuming may have put a new player there.
        assertTrue(playing().isPlaying());
        sc.destroy();
    }

    @Test
    public void callStateBeforeAnyStartCommandStartsNothing() {
        // The test has no assertions: it passes when neither service throws on create with this
        // state already set.
        callState(CALL_STATE_IDLE); // reported once the service listens, maybe before a start command
        Robolectric.buildService(PlayerService.class).create();
        Robolectric.buildService(AudioPlayerService.class).create();
    }

    static long playbackThreads() {
        // Each live ExoPlayer holds one thread of this name until it is released.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }

    @Test
    public void eachStartReleasesThePlayerItReplaces() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RadioPlayer.startPlayer(MP3, app);
        // One of each runs first, so the baseline already counts two live players.
        AudioPlayer.startPlayer(MP3, "internet", app);
        long before = playbackThreads();
        for (int i = 0; i < 3; i++) {
            RadioPlayer.startPlayer(MP3, app);
            AudioPlayer.startPlayer(MP3, "internet", app);
        }
        // Threads end after release asynchronously, so this waits up to 2 s (20 × 100 ms) for the
        // count to fall back.
        for (int i = 0; i < 20 && playbackThreads() > before; i++) Thread.sleep(100);
        // Leaking every replaced player would leave before + 6 threads.
        assertEquals(before, playbackThreads());
        RadioPlayer.stopPlayer();
        AudioPlayer.stopPlayer();
    }

    @Test
    public void aPlaybackErrorPreparesTheStreamAgain() throws Exception {
        // An array, so the lambda can change the flag.
        boolean[] failed = {false};
        decoder((in, out) -> {
            if (!failed[0]) { failed[0] = true; throw new IllegalStateException("decoder fault"); }
            out.put(new byte[Math.min(out.remaining(), 4608)]);
        });
        ServiceController<AudioPlayerService> sc = Robolectric.buildService(AudioPlayerService.class, new Intent()
                .setAction(AudioPlayerConstants.ACTION.STARTFOREGROUND_ACTION).putExtra(AudioPlayerService.KEY_STREAM, MP3)
                .putExtra(AudioPlayerService.KEY_AUDIO_SOURCE, "internet")).create().startCommand(0, 1);
        // The first buffer throws and later ones decode, so playing here means the stream was
        // prepared again; failed[0] confirms the fault happened.
        assertTrue(playing(AudioPlayer.class).isPlaying());
        assertTrue(failed[0]);
        sc.destroy();
    }
}
