/*
 * Robolectric tests of PlayerActivity, the station screen. They cover its toolbar and drawer,
 * playback through PlayerService (using PlayerServiceTest's helpers and MP3 address), the
 * play/stop button and its icon, recording into a MediaStore-backed file, drawer links, the
 * font-size setting and the connection icon. open builds the activity with fixed extras and keeps
 * its controller and instance in c and a, which v, icon and the assertions then use. network swaps
 * the active network that ConnectivityManager reports.
 */
package ru.alrania.caucasusradios.activity;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.alrania.caucasusradios.utils.PlayerServiceTest.MP3;

import android.app.Notification;
import android.content.*;
import android.database.Cursor;
import android.net.*;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.SettingsActivity;
import ru.alrania.caucasusradios.utils.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    final Context app = RuntimeEnvironment.getApplication();
    ActivityController<PlayerActivity> c;
    PlayerActivity a;

    /** The host's MediaStore: inserts are backed by the real file cache/rec. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) { return Uri.withAppendedPath(uri, "1"); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "rec"), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @After public void runPostedWork() { ShadowLooper.idleMainLooper(); } // ButterKnife re-enables clicks (static)

    /**
     * Each call replaces c and a, so after a second open, v and icon refer to the new screen.
     */
    PlayerActivity open(String url) {
        c = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("id", 3)
                .putExtra("url", url).putExtra("img", "alpha").putExtra("title", "Станция Альфа")).setup();
        return a = c.get();
    }

    <T extends View> T v(int id) { return a.findViewById(id); }

    /**
     * Reads the resource id the play button's drawable was inflated from, through Robolectric's
     * drawable shadow.
     */
    int icon() { return shadowOf(((ImageButton) v(R.id.btnPLayPause)).getDrawable()).getCreatedFromResId(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * A negative type means no active network; any other value installs a connected NetworkInfo of
     * that type.
     */
    void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void opensWithOwnToolbarDrawerToggleAndOnlyItsViews() {
        Toolbar toolbar = open(MP3).findViewById(R.id.toolbar);
        assertEquals("Станция Альфа", toolbar.getTitle());
        assertEquals(View.GONE, v(R.id.btnShare).getVisibility());
        assertFalse(toolbar.getMenu().findItem(R.id.actionFavorites).isVisible());
        ArrayList<View> toggle = new ArrayList<>();
        // The drawer toggle has no id, so it is found through the toolbar's navigation content
        // description.
        toolbar.findViewsWithText(toggle, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toggle.get(0).performClick();
        DrawerLayout drawer = v(R.id.drawer_layout);
        // 20 rounds of 50 ms, each followed by computeScroll, move the drawer's scroller through
        // about one second of animation.
        for (int i = 0; i < 20; i++, drawer.computeScroll()) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // frames
        assertTrue(drawer.isDrawerOpen(v(R.id.nav_view)));
    }

    @Test
    public void playsThroughPlayerServiceAndNotificationStopStopsItAndResetsButton() throws Exception {
        // The service start recorded when the activity opened is handed to PlayerServiceTest,
        // which creates and starts the service.
        ServiceController<PlayerService> service = PlayerServiceTest.startService(shadowOf(open(MP3)).getNextStartedService());
        SimpleExoPlayer player = PlayerServiceTest.playing();
        assertTrue(player.isPlaying());
        assertNull(player.getCurrentManifest()); // progressive, not HLS
        assertEquals(R.drawable.icon_stop, icon());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Играет: Станция Альфа", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The first notification action is labelled "Стоп" (stop).
        assertEquals("Стоп", n.actions[0].title.toString());

        // The stop action's saved intent is replayed into the running service by hand with start
        // id 2. Then the looper runs the resulting broadcast to the screen.
        service.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.icon_play, icon());
        assertFalse(player.isPlaying() || PlayerActivity.isPlay);
        assertTrue(shadowOf(service.get()).isForegroundStopped() && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void playStopTogglesStopsOfflineAndRecordingThenAsksForRadio() {
        // Takes the service start that opening recorded, so later reads see only starts caused by
        // taps.
        shadowOf(open(MP3)).getNextStartedService();
        v(R.id.btnPLayPause).performClick();
        assertNotNull(shadowOf(a).getNextStoppedService());
        assertEquals(R.drawable.icon_play, icon());
        v(R.id.btnPLayPause).performClick();
        assertEquals(MP3, shadowOf(a).getNextStartedService().getStringExtra(PlayerService.KEY_STREAM));
        assertEquals(R.drawable.icon_stop, icon());
        // A broadcast with SERVICE_PARAM 0 acts as the service reporting that it stopped. The next
        // tap must then start playback, not stop it.
        app.sendBroadcast(new Intent(PlayerActivity.BROADCAST_ACTION).putExtra(PlayerActivity.SERVICE_PARAM, 0));
        ShadowLooper.idleMainLooper();
        v(R.id.btnPLayPause).performClick(); // stopped by the service: a tap starts it again
        assertNotNull(shadowOf(a).getNextStartedService());
        // Without a network, a tap must show the no-internet toast and keep the play icon. A
        // record tap while stopped must ask to start the radio first.
        network(-1);
        v(R.id.btnPLayPause).performClick();
        assertEquals("Нет подключения к интернету", toast());
        assertEquals(R.drawable.icon_play, icon());
        v(R.id.btnStartRecord).performClick();
        assertEquals("Сначала запустите радио", toast());
    }

    @Test
    public void recordsAfterPermissionUntilStoppedButNotHls() throws Exception {
        // The test provider is registered under the "media" authority, where the recorder inserts.
        Robolectric.setupContentProvider(Media.class, "media");
        File rec = new File(app.getCacheDir(), "rec");
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        open(MP3).findViewById(R.id.btnStartRecord).performClick();
        assertArrayEquals(storage, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The first answer is a denial (-1), which must give the no-storage toast. After a real
        // grant, result 0 must start recording with a toast naming the station.
        a.onRequestPermissionsResult(1, storage, new int[]{-1});
        assertEquals("Нет доступа к хранилищу!", toast());
        shadowOf((android.app.Application) app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, storage, new int[]{0});
        assertEquals("Запись радио: Станция Альфа", toast());
        // Waits up to 100 × 50 ms for the first recorded bytes.
        for (int i = 0; i < 100 && rec.length() == 0; i++) Thread.sleep(50);
        // Back is refused while recording, and the activity stays open.
        a.onBackPressed();
        assertEquals("Сначала остановите запись!", toast());
        assertFalse(a.isFinishing());
        ShadowLooper.idleMainLooper();
        v(R.id.btnStopRecord).performClick();
        assertEquals(View.VISIBLE, v(R.id.btnStartRecord).getVisibility());
        // The length is read twice, 500 ms apart, after stopping. Equal non-zero values show that
        // writing has ended.
        Thread.sleep(500);
        long saved = rec.length();
        Thread.sleep(500);
        assertTrue(saved > 0 && saved == rec.length());
        ShadowLooper.idleMainLooper();
        v(R.id.btnStartRecord).performClick();
        // The recorder is read from the private field "recorder" to see whether recording is
        // running.
        AudioRecorder recorder = ReflectionHelpers.getField(a, "recorder");
        for (int i = 0; i < 100 && !recorder.isRecording(); i++) Thread.sleep(50);
        assertTrue(recorder.isRecording());
        c.destroy(); // closed while recording
        assertFalse(recorder.isRecording());

        ShadowLooper.idleMainLooper();
        // An .m3u8 address on localhost must hide the start button, and a tap must give the
        // cannot-record toast.
        View start = open("http://127.0.0.1:8765/hls/gamma/index.m3u8").findViewById(R.id.btnStartRecord);
        assertEquals(View.GONE, start.getVisibility());
        start.performClick();
        assertEquals("Данное радио нельзя пока что записывать!", toast());
    }

    @Test
    public void drawerOpensShareSettingsAndAbout() {
        // Share must open a chooser around a send intent with the app's share text. Settings and
        // About start their activities, and the screen is finishing afterwards.
        View nav = open(MP3).findViewById(R.id.nav_view);
        nav.findViewById(R.id.nav_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.text_to_send), send.getStringExtra(Intent.EXTRA_TEXT));
        nav.findViewById(R.id.nav_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        nav.findViewById(R.id.nav_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void titleFontSizeFromSettingsOnResume() {
        open(MP3);
        // The size is changed after opening, so only the pause/resume cycle can apply it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("radio_title_font_size", "17").commit();
        c.pause().resume();
        assertEquals(17f, ((TextView) v(R.id.txtRadio)).getTextSize(), 0); // mdpi: 1sp = 1px
    }

    @Test
    public void connectionIconFollowsConnectivityBroadcasts() {
        Toolbar toolbar = open(MP3).findViewById(R.id.toolbar);
        // Each row is a network type and the icon expected for it, where -1 means no network.
        // Wi-Fi is announced with the Wi-Fi state action and the other cases with
        // CONNECTIVITY_ACTION.
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, R.drawable.ic_wifi},
                {ConnectivityManager.TYPE_MOBILE, R.drawable.ic_mobile}, {-1, R.drawable.ic_mobile_off}};
        for (int[] c : cases) {
            network(c[0]);
            app.sendBroadcast(new Intent(c[0] == ConnectivityManager.TYPE_WIFI
                    ? "android.net.wifi.WIFI_STATE_CHANGED" : ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            assertEquals(c[1], shadowOf(toolbar.getMenu().findItem(R.id.action_signal).getIcon()).getCreatedFromResId());
        }
    }
}
