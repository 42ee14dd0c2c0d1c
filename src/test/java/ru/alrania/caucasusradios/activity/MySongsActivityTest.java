/*
 * Robolectric tests of the recordings list screen: each test puts audio files into the test media
 * store, opens the activity with or without read-storage permission, and reads back the rows the
 * RecyclerView lays out. The helpers act like a user: drag sends a sequence of touch events, and
 * swipeFirstRowAndTapDelete combines a swipe with a tap where the delete view sits. The tests
 * cover ordering and size labels, the permission request and its denial, pull-to-refresh,
 * swipe-to-delete when it succeeds and when it fails, and handing a tapped recording to the song
 * player and its service.
 */
package ru.alrania.caucasusradios.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.utils.AudioPlayerService;

@RunWith(RobolectricTestRunner.class)
public class MySongsActivityTest {
    /**
     * The initializer runs once per test, because JUnit builds a new instance of the class for
     * each test method.
     */
    private final TestMediaStore media = TestMediaStore.register();
    private MySongsActivity activity;
    private RecyclerView rv;

    /**
     * The grant has to come before setup(), which drives the activity through create, start and
     * resume. When granted is false the permission is left ungranted, and the permission tests
     * expect the activity to ask for it.
     */
    private void open(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MySongsActivity.class).setup().get();
        rv = activity.findViewById(R.id.rvList);
    }

    /**
     * Idles the main looper so posted loads and adapter updates run, then lays the RecyclerView
     * out again at its current size so its children match the data. It then reads the TextView
     * with textId from each attached child. Only laid-out children are counted, so rows scrolled
     * off screen would not appear.
     */
    private List<String> rows(int textId) {
        ShadowLooper.idleMainLooper();
        rv.layout(0, 0, rv.getWidth(), rv.getHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            texts.add(((TextView) rv.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** A finger: down at (x, y), moves by (dx, dy) in steps, up. */
    private static void drag(View v, float x, float y, float dx, float dy) {
        // Sends ten events: i = -1 is DOWN at (x, y), i = 0..7 are MOVEs at the fraction i/8 of
        // the offset, and i = 8 is UP at the full offset. For dx = -700 the moves go 0, -87.5, ...
        // -612.5 and the UP lands at -700. With dx = dy = 0 the drag is a plain tap.
        for (int i = -1; i <= 8; i++) {
            int action = i < 0 ? MotionEvent.ACTION_DOWN : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share down and event time 0 and meta state 0. Math.max keeps the DOWN at
            // the start point, and each event is recycled after dispatch.
            MotionEvent e = MotionEvent.obtain(0, 0, action, x + dx * Math.max(i, 0) / 8, y + dy * Math.max(i, 0) / 8, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        // Runs the callbacks and animations that the views post, so the caller's assertions see
        // their effects.
        ShadowLooper.idleMainLooper();
    }

    /** Swipes the first row left by that share of its width, then taps its delete_task's place. */
    private void swipeFirstRowAndTapDelete(float share) {
        // The swipe starts 10 px inside the right edge at the row's vertical middle. The following
        // tap goes to the horizontal middle of the delete view at the same height, so whether it
        // hits delete or the row depends on how far the swipe left the row open.
        View row = rv.getChildAt(0), delete = row.findViewById(R.id.delete_task);
        float y = row.getTop() + row.getHeight() / 2f;
        drag(rv, rv.getWidth() - 10, y, -share * rv.getWidth(), 0);
        drag(rv, delete.getLeft() + delete.getWidth() / 2f, y, 0, 0);
    }

    private void assertEmptyState() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoData).getVisibility());
        assertEquals(View.GONE, rv.getVisibility());
    }

    @Test
    public void listsOwnExistingRecordingsNewestFirstWithSizes() throws Exception {
        // Old is 60 s old and new is 1 s old. Foreign lies outside the caucasusradio folder, and
        // gone is deleted right after it is added. Only old and new may be listed, newest first.
        long now = System.currentTimeMillis();
        media.add("caucasusradio/old.mp3", new byte[2048], now - 60000);
        media.add("caucasusradio/new.mp3", new byte[3 * 1024 * 1024 + 5], now - 1000);
        media.add("other/foreign.mp3", new byte[1], now);
        media.add("caucasusradio/gone.mp3", new byte[1], now).delete();
        open(true);
        assertEquals(Arrays.asList("new.mp3", "old.mp3"), rows(R.id.songTitle));
        // 3 MB + 5 bytes shows as "3 MB" and 2048 bytes as "2 KB", so the remainder below a whole
        // unit is not shown.
        assertEquals(Arrays.asList("3 MB", "2 KB"), rows(R.id.songSize));
    }

    @Test
    public void asksForPermissionAndShowsEmptyStateWithNoRecordings() {
        open(false);
        // Robolectric records the request but does not answer it, so the test calls back by hand
        // with request code 2 and result 0 (granted). The store holds nothing, so the empty state
        // must follow.
        String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, perms[0]);
        activity.onRequestPermissionsResult(2, perms, new int[]{0});
        assertEmptyState();
    }

    @Test
    public void denialToastsAndAPullToRefreshAfterAGrantInSettingsReloads() throws Exception {
        open(false);
        // A result of -1 means denied.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(activity.getString(R.string.permission_denial), ShadowToast.getTextOfLatestToast());
        // After the denial the file appears and the permission is granted outside the activity, as
        // a user would in system settings. A 400 px downward drag from near the top then triggers
        // the SwipeRefreshLayout.
        media.add("caucasusradio/a.mp3", new byte[1], 1000000);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ViewGroup refresh = activity.findViewById(R.id.mSwipeRefreshLayout);
        drag(refresh, 100, 10, 0, 400);
        // the spinner's animation ends in frames that Robolectric doesn't draw
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(refresh.getChildAt(1));
        assertEquals(activity.getString(R.string.text_list_refresh), ShadowToast.getTextOfLatestToast());
        // The reload must pick up both the new grant and the file added after the denial.
        assertEquals(Arrays.asList("a.mp3"), rows(R.id.songTitle));
    }

    @Test
    public void swipePastHalfUncoversDeleteWhichDeletesThroughMediaStore() throws Exception {
        // b is newer, so it is the first row that every swipe targets.
        File a = media.add("caucasusradio/a.mp3", new byte[1], 1000000);
        File b = media.add("caucasusradio/b.mp3", new byte[1], 2000000);
        open(true);
        rows(R.id.songTitle);
        // a short swipe leaves the row closed: the tap lands on the row and opens the player
        swipeFirstRowAndTapDelete(0.3f);
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // A 70% swipe leaves the row open, so the same tap reaches delete. The newest file, b,
        // must leave the disk, the list and the snackbar text.
        swipeFirstRowAndTapDelete(0.7f);
        assertFalse(b.exists());
        assertEquals(Arrays.asList("a.mp3"), rows(R.id.songTitle));
        assertEquals(activity.getString(R.string.file_deleted_successfully),
                ((TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString());

        // The last row's deletion must switch the screen to the empty state.
        swipeFirstRowAndTapDelete(0.7f);
        assertFalse(a.exists());
        assertEmptyState();
    }

    @Test
    public void aRecordingThatAndroidRefusesToDeleteStaysListed() throws Exception {
        File f = media.add("caucasusradio/other-app.mp3", new byte[1], 1000000);
        open(true);
        rows(R.id.songTitle);
        // This is the same swipe as the successful delete, but here the activity must report
        // failure by toast and keep both the file and its row.
        swipeFirstRowAndTapDelete(0.7f);
        assertEquals(activity.getString(R.string.failed_to_delete), ShadowToast.getTextOfLatestToast());
        assertTrue(f.exists());
        assertEquals(Arrays.asList("other-app.mp3"), rows(R.id.songTitle));
    }

    @Test
    public void tappedRecordingPlaysInSongPlayerWhoseControlsStopAndStartIt() throws Exception {
        // 100 blocks of 417 bytes, 41700 bytes in all, where each block starts with the same four
        // header bytes followed by zeros.
        byte[] frames = new byte[100 * 417]; // 100 silent MP3 frames, 128 kbit/s, 44.1 kHz
        for (int i = 0; i < frames.length; i += 417) System.arraycopy(new byte[]{-1, -5, -112, -60}, 0, frames, i, 4);
        File song = media.add("caucasusradio/song.mp3", frames, 1000000);
        open(true);
        rows(R.id.songTitle);
        // rowFG is the row's foreground layer, whose click opens the player. The started intent is
        // then fed into a real SongPlayerActivity.
        rv.getChildAt(0).findViewById(R.id.rowFG).performClick();
        // a device calls the call-state listener later; Robolectric calls it at once, so not idle
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        SongPlayerActivity player = Robolectric.buildActivity(SongPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The title shows the Russian label "Название: " followed by the file name.
        assertEquals("Название: song.mp3", ((TextView) player.findViewById(R.id.audioTitle)).getText().toString());

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("local", start.getStringExtra(AudioPlayerService.KEY_AUDIO_SOURCE));
        assertEquals("file://" + song.getPath(), start.getStringExtra(AudioPlayerService.KEY_STREAM));
        ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class, start).create().startCommand(0, 1);
        Player exo = ((PlayerView) player.findViewById(R.id.player)).getPlayer();
        // Polls for up to 250 × 20 ms, about 5 s. Each round advances the main looper 20 ms and
        // also sleeps in real time, so ExoPlayer's own threads can load the file.
        for (int i = 0; i < 250 && exo.getPlaybackState() != Player.STATE_READY; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(exo.getPlayWhenReady() && exo.getPlaybackState() == Player.STATE_READY);

        // Pause must ask to stop the service. Robolectric only records that request, so the test
        // destroys the service itself and then expects the player to be idle.
        player.findViewById(R.id.exo_pause).performClick();
        assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());

        player.findViewById(R.id.exo_play).performClick();
        // Play must restart the service with the same extras, compared through the Bundle's string
        // form.
        assertEquals(start.getExtras().toString(), shadowOf(app).getNextStartedService().getExtras().toString());
    }
}
