/*
 * Robolectric tests for the favourites screen, which builds its list from the default shared
 * preferences. open marks each given station id with a favorite_id_<id> flag and then starts the
 * activity. The tests check title order, the ad step that delays the player launch and the extras
 * sent to RadioPlayerActivity. They also check the empty state and the offline toast.
 */
package ru.alrania.caucasusradios.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.alrania.caucasusradios.R;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    /**
     * commit writes synchronously, so the flags are stored before the activity reads them.
     * Robolectric resets the application between tests, so flags do not leak from one test to the
     * next.
     */
    private static FavoritesActivity open(int... ids) {
        for (int id : ids) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("favorite_id_" + id, true).commit();
        }
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void showsFavouritesSortedAndTapOpensPlayerAfterInterstitial() {
        FavoritesActivity activity = open(1, 3);
        RecyclerView rv = activity.findViewById(R.id.rvList);
        // Id 1 is Бета, as the intent check below shows, yet Альфа comes first, so the rows follow
        // title order and not id order.
        assertEquals(Arrays.asList("Станция Альфа", "Станция Бета"), MainActivityTest.rowTitles(rv));
        rv.getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity()); // the interstitial is showing
        // Draining the looper lets the interstitial close, after which the player launch is
        // recorded.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadioPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // All four extras are joined into one string, so a single assertion shows every mismatch
        // at once.
        assertEquals("1 Станция Бета http://127.0.0.1:8765/stream/beta.mp3 beta", intent.getIntExtra("id", 0) + " "
                + intent.getStringExtra("title") + " " + intent.getStringExtra("url") + " " + intent.getStringExtra("img"));
    }

    @Test
    public void noFavouritesShowsEmptyStateAndOfflineTapToasts() {
        FavoritesActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoData).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rvList).getVisibility());

        activity = open(2);
        // With no active network, the test expects the tap to raise the no_internet_connection
        // toast and start no activity.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((RecyclerView) activity.findViewById(R.id.rvList)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
