/*
 * Robolectric tests of RadioPlayerActivity against a local HTTP server started once per class as a
 * python3 process. The tests count the GET lines in the server's output log to learn what the
 * player or recorder fetched. open builds the screen for station id 7, title Бета, at a path on
 * that server. service plays the host's part by creating AudioPlayerService from the intent the
 * screen started. waitFor polls with the main looper running. The tests cover playback and its
 * button, notification stop, HLS with the buffer setting, phone-call interruption, recording
 * through the Media provider, favourites, sharing, the signal icon, the banner and the font size.
 */
package ru.alrania.caucasusradios.activity;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.utils.AudioPlayer;
import ru.alrania.caucasusradios.utils.AudioPlayerService;
import ru.alrania.caucasusradios.utils.AudioRecorder;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerActivityTest {
    static Process server;
    static File log;
    static String base;

    /** The test's own stand-in stream server, whose request log it reads. */
    @BeforeClass
    public static void startStreamServer() throws Exception {
        // Binding port 0 makes the OS pick a free port, and the socket is closed again so the
        // server can take it.
        try (ServerSocket s = new ServerSocket(0)) { base = "http://127.0.0.1:" + s.getLocalPort(); }
        log = File.createTempFile("stream", ".log");
        server = new ProcessBuilder("python3", "stubs/stream_server.py", base.substring(17)).redirectOutput(log).start();
        // Waits up to 50 × 100 ms for the server's startup text to appear in the log.
        for (int i = 0; i < 50 && !log().contains("Stand-in"); i++) Thread.sleep(100);
    }

    @AfterClass
    public static void stopStreamServer() { server.destroy(); }

    /**
     * An unreadable log reads as empty, so gets then returns 0.
     */
    static String log() {
        try { return new String(Files.readAllBytes(log.toPath())); } catch (java.io.IOException e) { return ""; }
    }

    /**
     * The limit of -1 keeps trailing empty pieces, so the count is pieces minus one. A log holding
     * "GET /a" twice splits into 3 pieces, which gives 2.
     */
    static int gets(String path) { return log().split("GET " + path, -1).length - 1; }

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 s, idling the main looper each time. The
     * final assert fails the test if the condition never holds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        assertTrue(done.getAsBoolean());
    }

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    ActivityController<RadioPlayerActivity> c;

    RadioPlayerActivity open(String path) {
        return (c = Robolectric.buildActivity(RadioPlayerActivity.class, new Intent(app, RadioPlayerActivity.class)
                .putExtra("id", 7).putExtra("title", "Бета").putExtra("url", base + path).putExtra("img", "beta")).setup()).get();
    }

    void callState(int state) { shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state); }

    /** The host's part: it creates the service the screen started, the call state set before onCreate. */
    ServiceController<AudioPlayerService> service() {
        callState(CALL_STATE_OFFHOOK);
        return Robolectric.buildService(AudioPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    void toast(int text) { assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast()); }

    /**
     * Play buttons are ImageButtons, while toolbar actions are ActionMenuItemViews whose icon
     * comes from the menu item.
     */
    static int icon(View v) {
        return shadowOf(v instanceof ImageButton ? ((ImageButton) v).getDrawable() : ((ActionMenuItemView) v).getItemData().getIcon()).getCreatedFromResId();
    }

    @Test
    public void openingPlaysStationInForegroundAndButtonToggles() throws Exception {
        RadioPlayerActivity a = open("/stream/play.mp3");
        View button = a.findViewById(R.id.btnPLayPause);
        // The stop icon right after opening means playback started without a tap.
        assertEquals(R.drawable.icon_stop, icon(button));
        ServiceController<AudioPlayerService> s = service();
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals(a.getString(R.string.playing) + " Бета", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(a.getString(R.string.stop), n.actions[0].title.toString());
        // The server must see exactly one request for the stream.
        waitFor(() -> gets("/stream/play.mp3") == 1);

        // The stop tap must request a stop. The test destroys the service, as the host would,
        // before tapping play again.
        button.performClick();
        assertEquals(R.drawable.icon_play, icon(button));
        assertNotNull(shadowOf(app).getNextStoppedService());
        s.destroy();
        button.performClick();
        assertEquals(R.drawable.icon_stop, icon(button));
        assertNotNull(shadowOf(app).getNextStartedService());
        // SERVICE_PARAM 0 from the service must reset the button and the static isPlay flag.
        app.sendBroadcast(new Intent(RadioPlayerActivity.BROADCAST_ACTION).putExtra(RadioPlayerActivity.SERVICE_PARAM, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.icon_play, icon(button));
        assertFalse(RadioPlayerActivity.isPlay);

        // The "MAYBE_ACTION" broadcast must close the screen.
        app.sendBroadcast(new Intent("MAYBE_ACTION"));
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void notificationStopEndsServiceAndResetsButton() throws Exception {
        RadioPlayerActivity a = open("/stream/stop.mp3");
        AudioPlayerService s = service().get();
        // send only records the service start, so the recorded intent is passed to onStartCommand
        // with start id 2.
        shadowOf(s).getLastForegroundNotification().actions[0].actionIntent.send();
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.icon_play, icon(a.findViewById(R.id.btnPLayPause)));
        assertFalse(RadioPlayerActivity.isPlay);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void hlsStationIsPlayedAsHlsWithBufferSetting() throws Exception {
        // The buffer setting "20" must turn into AudioPlayer.MIN_BUFFER_SIZE 20000, the value
        // times 1000.
        prefs.edit().putString("player_buffer_size", "20").commit();
        open("/hls/hls/index.m3u8");
        ServiceController<AudioPlayerService> s = service();
        assertEquals(20000, AudioPlayer.MIN_BUFFER_SIZE);
        // A request under /hls/hls/seg shows the HLS player went past the playlist to fetch
        // segments.
        waitFor(() -> gets("/hls/hls/seg") > 0);
        s.destroy();
    }

    @Test
    public void ringingCallStopsPlaybackAndIdleRestartsIt() throws Exception {
        open("/stream/call.mp3");
        ServiceController<AudioPlayerService> s = service();
        waitFor(() -> gets("/stream/call.mp3") == 1);
        // Ringing, off-hook, then idle. The idle state must bring playback back, shown by a second
        // GET of the same stream.
        callState(CALL_STATE_RINGING);
        callState(CALL_STATE_OFFHOOK);
        callState(CALL_STATE_IDLE);
        waitFor(() -> gets("/stream/call.mp3") == 2);
        s.destroy();
    }

    /** The host's MediaStore: an insert gets a real file <tmp>/media<n>/<RELATIVE_PATH>/<DISPLAY_NAME>. */
    public static class Media extends ContentProvider {
        static final List<File> files = new CopyOnWriteArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            File f = new File(System.getProperty("java.io.tmpdir"), "media" + System.nanoTime() + "/"
                    + v.getAsString(MediaColumns.RELATIVE_PATH) + "/" + v.getAsString(MediaColumns.DISPLAY_NAME));
            f.getParentFile().mkdirs();
            files.add(f);
            return ContentUris.withAppendedId(uri, files.size() - 1);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void recordingSavesStreamToMusicFolderAndBlocksLeaving() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        RadioPlayerActivity a = open("/stream/rec.mp3");
        a.findViewById(R.id.btnStartRecord).performClick();
        assertEquals(a.getString(R.string.radio_record) + " Бета", ShadowToast.getTextOfLatestToast());
        // The chronometer's private mStarted flag shows that the recording timer is running.
        assertTrue(ReflectionHelpers.getField(a.findViewById(R.id.chronometer), "mStarted"));
        // Waits until a file has been inserted and holds more than 4096 bytes.
        waitFor(() -> !Media.files.isEmpty() && Media.files.get(0).length() > 4096);
        File f = Media.files.get(0);
        // The file name must be the station title, "(caucasusradio)" and digits, in
        // Music/caucasusradio.
        assertTrue(f.getPath(), f.getPath().matches(".*/Music/caucasusradio/Бета \\(caucasusradio\\) \\d+\\.mp3"));
        // Back and the toolbar's home item are both refused while recording, each with the
        // stop-first toast.
        a.onBackPressed();
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertFalse(a.isFinishing());
        toast(R.string.stop_recording_first);

        a.findViewById(R.id.btnStopRecord).performClick();
        toast(R.string.file_saved_in_audio_folder);
        long size = -1;
        // Reads the length up to 10 times, 300 ms apart, until two reads agree, and then expects
        // it to stay the same.
        for (int i = 0; i < 10 && size != f.length(); i++) { size = f.length(); Thread.sleep(300); }
        assertEquals(size, f.length());
        byte[] b = Files.readAllBytes(f.toPath());
        // The first four bytes must match a fixed hex string.
        assertEquals("fffb9044", String.format("%02x%02x%02x%02x", b[0], b[1], b[2], b[3]));
        a.onBackPressed();
        assertTrue(a.isFinishing());

        a = open("/stream/rec.mp3"); // closed while recording, as on rotation
        a.findViewById(R.id.btnStartRecord).performClick();
        // This screen keeps its recorder in the field "audioRecorder".
        AudioRecorder recorder = ReflectionHelpers.getField(a, "audioRecorder");
        waitFor(recorder::isRecording);
        c.destroy();
        assertFalse(recorder.isRecording());
    }

    @Test
    public void recordingOfAFailingStreamEnds() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        // The path /missing.mp3 makes the recording stream fail. The test waits until the
        // recorder's executor has terminated and expects recording to be off.
        RadioPlayerActivity a = open("/missing.mp3");
        a.findViewById(R.id.btnStartRecord).performClick();
        AudioRecorder recorder = ReflectionHelpers.getField(a, "audioRecorder");
        waitFor(((ExecutorService) ReflectionHelpers.getField(recorder, "executorService"))::isTerminated);
        assertFalse(recorder.isRecording());
    }

    @Test
    public void recordingIsRefusedForHlsOrWhenNotPlaying() {
        // An HLS address must be refused outright. A regular stream stopped by a tap must be
        // refused with start-first, and the timer row stays hidden.
        RadioPlayerActivity a = open("/hls/no/index.m3u8");
        a.findViewById(R.id.btnStartRecord).performClick();
        toast(R.string.hls_radio_cannot_be_recorded);
        a = open("/stream/no.mp3");
        a.findViewById(R.id.btnPLayPause).performClick();
        a.findViewById(R.id.btnStartRecord).performClick();
        toast(R.string.start_the_radio_first);
        assertEquals(View.GONE, a.findViewById(R.id.layoutTime).getVisibility());
    }

    @Test
    public void starTogglesStoredFavourite() {
        RadioPlayerActivity a = open("/stream/fav.mp3");
        a.findViewById(R.id.actionFavorites).performClick();
        // The id extra 7 stores the favourite under "favorite_id_7". The second toggle removes the
        // key instead of writing false.
        assertTrue(prefs.getBoolean("favorite_id_7", false));
        toast(R.string.fav_added);
        a = open("/stream/fav.mp3");
        // A freshly opened screen must show the yellow star for a stored favourite, and the white
        // one after removal.
        assertEquals(R.drawable.ic_star_yellow, icon(a.findViewById(R.id.actionFavorites)));
        a.findViewById(R.id.actionFavorites).performClick();
        assertFalse(prefs.contains("favorite_id_7"));
        toast(R.string.fav_deleted);
        assertEquals(R.drawable.ic_star_white, icon(a.findViewById(R.id.actionFavorites)));
    }

    @Test
    public void shareOpensChooserWithAppText() {
        RadioPlayerActivity a = open("/stream/share.mp3");
        a.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(a.getString(R.string.text_to_send), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void signalIconFollowsConnectivityBroadcasts() {
        RadioPlayerActivity a = open("/stream/net.mp3");
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, R.drawable.ic_wifi},
                {ConnectivityManager.TYPE_MOBILE, R.drawable.ic_mobile}, {-1, R.drawable.ic_mobile_off}};
        for (int[] c : cases) {
            // This ShadowNetworkInfo overload takes the available and connected flags as booleans.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(c[0] < 0 ? null
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, true));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            assertEquals(c[1], icon(a.findViewById(R.id.action_signal)));
        }
    }

    @Test
    public void bannerIsLoadedIntoLayout() {
        View ad = open("/stream/ad.mp3").findViewById(R.id.adView);
        ShadowLooper.idleMainLooper();
        // Measuring unspecified gives any loaded banner a positive height.
        ad.measure(0, 0);
        assertTrue(ad.getMeasuredHeight() > 0);
    }

    @Test
    public void titleFontSizeSettingIsApplied() {
        prefs.edit().putString("radio_title_font_size", "17").commit();
        TextView title = open("/stream/font.mp3").findViewById(R.id.audioTitle);
        // 17 sp is expected in pixels as 17 times scaledDensity, within 0.01.
        assertEquals(17 * app.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
    }
}
