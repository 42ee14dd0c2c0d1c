/*
 * Robolectric tests for the station list screen, run against the bundled station data. They cover
 * title order, search through the toolbar SearchView, and what a row tap does online and offline.
 * FavoritesActivityTest reuses rowTitles.
 */
package ru.alrania.caucasusradios.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.alrania.caucasusradios.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the titles of the rows that the RecyclerView lays out within a 1080 by 1920 area, in
     * screen order.
     */
    static List<String> rowTitles(RecyclerView rv) {
        // A spec of 0 means unspecified with size 0, so the list measures freely before the fixed
        // layout bounds are applied.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.rowTitle)).getText().toString());
        }
        return titles;
    }

    /** Taps the row titled title on the station list. */
    static void tap(MainActivity activity, String title) {
        RecyclerView rv = activity.findViewById(R.id.rvList);
        // For an unknown title, indexOf returns -1 and getChildAt(-1) gives null, so a wrong title
        // fails with a NullPointerException.
        rv.getChildAt(rowTitles(rv).indexOf(title)).performClick();
    }

    @Test
    public void startListsBundledStationsSortedByTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected order is by title, matching Radio.compareTo.
        assertEquals(Arrays.asList("Станция Альфа", "Станция Бета", "Станция Гамма (HLS)", "Станция Дельта"),
                rowTitles(activity.findViewById(R.id.rvList)));
    }

    @Test
    public void searchNarrowsByTitleIgnoringCaseAndClearingRestores() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvList);
        // The search menu item is clicked first so its action view is expanded before any query is
        // set.
        activity.findViewById(R.id.search).performClick();
        ShadowLooper.idleMainLooper();
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.action_bar))
                .getMenu().findItem(R.id.search).getActionView();
        // Mixed case checks that matching ignores case: "аЛЬ" lowercases to "аль", which only
        // "Станция Альфа" contains.
        searchView.setQuery("аЛЬ", false);
        // Filter results are published through the main looper, so it is drained before each
        // check.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Станция Альфа"), rowTitles(rv));
        searchView.setQuery("нет такой", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.emptyList(), rowTitles(rv));
        // An empty query brings back all 4 stations.
        searchView.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertEquals(4, rowTitles(rv).size());
    }

    @Test
    public void tapOnlineShowsInterstitialThenOpensPlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Станция Гамма (HLS)");
        assertNull(shadowOf(activity).getNextStartedActivity()); // the loaded ad is on screen
        ShadowLooper.idleMainLooper(); // the ad is dismissed
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadioPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The id, title, URL and image extras must all come from the tapped Гамма station.
        assertEquals(4, intent.getIntExtra("id", 0));
        assertEquals("Станция Гамма (HLS)", intent.getStringExtra("title"));
        assertEquals("http://127.0.0.1:8765/hls/gamma/index.m3u8", intent.getStringExtra("url"));
        assertEquals("gamma", intent.getStringExtra("img"));
    }

    @Test
    public void tapOfflineToastsAndOpensNoPlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no active network, the tap should show the no_internet_connection toast and start
        // no activity.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(activity, "Станция Альфа");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
