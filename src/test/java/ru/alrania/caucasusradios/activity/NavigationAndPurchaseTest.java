/*
 * Robolectric tests across several screens. They check the defaults MainActivity writes and the
 * settings chosen through the list dialogs, the about text, bottom navigation between every pair
 * of tabs, purchase-history answers setting the purchased flag, and the AdMob banner loader. The
 * tests share the app's default SharedPreferences, which both the activities and the assertions
 * read. choose drives a preference's selection dialog the way a user would.
 */
package ru.alrania.caucasusradios.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import ru.alrania.caucasusradios.BuildConfig;
import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.SettingsActivity;
import ru.alrania.caucasusradios.utils.AdsHelper;

@RunWith(RobolectricTestRunner.class)
public class NavigationAndPurchaseTest {
    /**
     * These are the default preferences the activities themselves use, so values written by a
     * screen can be read back here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Clicking the preference posts its dialog, so the looper is idled before the dialog is read.
     * The list is measured unconstrained and laid out at 1080×1920 so its rows exist for
     * getChildAt(entry). The entry index also serves as the item id. The second idle lets the
     * choice be stored and the dialog close.
     */
    private static void choose(PreferenceFragmentCompat fragment, String key, int entry) {
        fragment.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getChildAt(entry), entry, entry);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainWritesDefaultsAndSettingsStoreChosenValues() {
        // Setting up MainActivity alone must write "15" for both keys before any settings screen
        // opens.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("15", prefs.getString("radio_title_font_size", null));
        assertEquals("15", prefs.getString("player_buffer_size", null));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Entry 3 of the font list must store "17" and entry 0 of the buffer list "5".
        choose(fragment, "radio_title_font_size", 3);
        choose(fragment, "player_buffer_size", 0);
        assertEquals("17", prefs.getString("radio_title_font_size", null));
        assertEquals("5", prefs.getString("player_buffer_size", null));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Кавказ Радио " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.txtAbout)).getText().toString());
    }

    @Test
    public void bottomNavOpensEachScreenFromEachTab() {
        // Both storage permissions are granted up front, so screens that need them open without a
        // permission request in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Class<?>[] screens = {MainActivity.class, FavoritesActivity.class, MySongsActivity.class, SettingsActivity.class, AboutActivity.class};
        int[] items = {R.id.home, R.id.favorites, R.id.myfiles, R.id.settings, R.id.about};
        // from covers the first three screens (Main, Favorites, MySongs) and to covers all five
        // items. Each pair builds a fresh activity, and its own tab must be selected.
        for (int from = 0; from < 3; from++) {
            for (int to = 0; to < 5; to++) {
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(screens[from].asSubclass(Activity.class)).setup();
                Activity activity = controller.get();
                BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
                assertEquals(items[from], nav.getSelectedItemId());
                activity.findViewById(items[to]).performClick();
                android.content.Intent next = shadowOf(activity).getNextStartedActivity();
                // The own tab and home start nothing. Home finishes any screen other than Main, so
                // from 1 to 0 finishes and from 0 to 0 does not. Every other pair must start the
                // target screen.
                if (to == from || to == 0) {
                    assertNull(next); // home returns to the list below, the own tab stays
                    assertEquals(from != 0 && to == 0, activity.isFinishing());
                } else {
                    assertEquals(screens[to].getName(), next.getComponent().getClassName());
                }
                // Main is cycled through pause to resume, and home must be selected again even
                // after another tab was tapped.
                if (from == 0) {
                    controller.pause().stop().restart().start().resume();
                    assertEquals(R.id.home, nav.getSelectedItemId());
                }
            }
        }
    }

    @Test
    public void storeAnswersUnpaidAndHistoryBranchesSetTheFlag() throws JSONException {
        // The "RADIO" flag is set before MainActivity opens.
        prefs.edit().putBoolean("RADIO", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(SettingsActivity.SettingsFragment.getIsPurchased(main)); // no store here: null clears
        // A state of 4 must leave the flag cleared, state 0 must set it, and a null answer must
        // clear it again.
        main.onPurchasehistoryResponse(Collections.singletonList(purchase(4))); // pending
        assertFalse(SettingsActivity.SettingsFragment.getIsPurchased(main));
        main.onPurchasehistoryResponse(Collections.singletonList(purchase(0)));
        assertTrue(SettingsActivity.SettingsFragment.getIsPurchased(main));
        MainActivityTest.tap(main, "Станция Бета"); // an ad is loaded, yet the player opens at once
        assertEquals(RadioPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onPurchasehistoryResponse(null);
        assertFalse(SettingsActivity.SettingsFragment.getIsPurchased(main));
    }

    /**
     * Builds a Purchase from a JSON string with a fixed product id, the given purchaseState and a
     * fixed token. The signature text is not checked here.
     */
    private static Purchase purchase(int state) throws JSONException {
        return new Purchase("{\"productId\":\"caucasusradios\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\"}", "signature");
    }

    @Test
    public void admobLoaderShowsAndLoadsBanner() {
        // The banner starts GONE, so becoming VISIBLE shows that admobLoader acted on it.
        // Measuring with 0, 0 is unspecified, so any loaded content gives a positive height.
        AdView banner = new AdView(RuntimeEnvironment.getApplication());
        banner.setVisibility(View.GONE);
        AdsHelper.admobLoader(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources(), banner);
        ShadowLooper.idleMainLooper();
        banner.measure(0, 0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getMeasuredHeight() > 0);
    }
}
