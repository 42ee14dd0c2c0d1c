/*
 * Shows the bundled radio station list, opens the player for a tapped station, and tracks whether
 * the single in-app product was bought. onCreate starts the ad SDK and loads an interstitial. It
 * then fills the RecyclerView from the radios.json asset and creates the billing helper with this
 * activity as its listener. Taps arrive through sendItemId, which builds a player Intent and hands
 * it to showInterstitial. That method either starts the player directly or shows the cached ad and
 * starts the player once the ad is dismissed. The purchase flag lives in default SharedPreferences
 * under the RADIOS_PURCHASE key, written by setIsPurchased and read by getIsPurchased.
 */
package ru.alrania.caucasusradios.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.installreferrer.api.InstallReferrerClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.SettingsActivity;
import ru.alrania.caucasusradios.adapters.RadiosAdapter;
import ru.alrania.caucasusradios.interfaces.ItemSendId;
import ru.alrania.caucasusradios.models.Radio;
import ru.alrania.caucasusradios.models.RadioList;
import ru.alrania.caucasusradios.pay.IAPHelper;
import ru.alrania.caucasusradios.utils.NetworkUtil;

public class MainActivity extends AppCompatActivity implements ItemSendId, IAPHelper.IAPHelperListener {
    private RecyclerView rvList;
    private RadiosAdapter adapter;
    private InstallReferrerClient referrerClient;
    RadioList radioList;
    Intent PlayerIntent;
    private InterstitialAd adMob;
    private BottomNavigationView bottomNavigationView;
    /**
     * Replaced as a whole by onSkuListResponse with the map the billing helper reports, keyed by
     * SKU id.
     */
    HashMap<String, SkuDetails> skuDetailsHashMap = new HashMap<>();
    IAPHelper iapHelper;
    /**
     * A final String with a constant initializer is a compile-time constant, which is what lets it
     * appear as a case label in the SKU switches below.
     */
    final String RADIOS = "caucasusradios";
    /**
     * The only SKU the billing helper is asked about.
     */
    private List<String> skuList = Arrays.asList(RADIOS);
    /**
     * SharedPreferences key for the stored purchase flag, shared by the static reader and
     * setIsPurchased.
     */
    private static String RADIOS_PURCHASE = "RADIO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // Must be looked up before loadData, which attaches the layout manager and adapter to this
        // view.
        rvList = findViewById(R.id.rvList);
        // The load is asynchronous, so adMob stays null until the load callback fires.
        loadinterstitialAd();
        // With readAgain false, defaults from the settings XML are written only if they were never
        // applied before, so the user's choices survive.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        loadData();
        // Passing this as the listener routes SKU details, purchase history and completed
        // purchases back to the callbacks below.
        iapHelper = new IAPHelper(this, this, skuList);
        changeMenu();
    }

    private void changeMenu() {
        bottomNavigationView = findViewById(R.id.bottom_nav);
        // Home is selected before the listener is set, so this initial selection triggers no
        // navigation.
        bottomNavigationView.setSelectedItemId(R.id.home);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.myfiles:
                        startActivity(new Intent(getApplicationContext(), MySongsActivity.class));
                        // overridePendingTransition(0, 0) drops the window animation so tab
                        // switches look instant; each branch does the same.
                        overridePendingTransition(0, 0);
                        return true;
                    case R.id.settings:
                        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                        overridePendingTransition(0, 0);
                        return true;

                    case R.id.favorites:
                        startActivity(new Intent(getApplicationContext(), FavoritesActivity.class));
                        overridePendingTransition(0, 0);
                        return true;

                    case R.id.about:
                        startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                        overridePendingTransition(0, 0);
                        return true;
                    // Home is this screen, so it only confirms the selection.
                    case R.id.home:
                        return true;
                }
                // Unknown ids return false so the item is not shown as selected.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the home highlight when coming back from another tab; the listener sees
        // R.id.home and does nothing more.
        bottomNavigationView.setSelectedItemId(R.id.home);
        getIsPurchased(this);
    }

    @Override
    public void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsHashMap) {
        this.skuDetailsHashMap = skuDetailsHashMap;
    }

    /**
     * Static so any screen can read the flag with its own Context; returns false when the key has
     * never been written.
     */
    public static boolean getIsPurchased(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean b = preferences.getBoolean(RADIOS_PURCHASE, false);
        return b;
    }

    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchases) {
        // A null list clears the flag; a non-null list without a matching purchase leaves the
        // stored flag as it was.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Purchases in any other state, such as pending, are skipped and unlock nothing.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // A purchase may carry several SKUs; only RADIOS sets the flag.
                for (String sku : purchase.getSkus())
                    switch (sku) {
                        case RADIOS:
                            setIsPurchased(true, this);
                            System.out.println(sku + " rrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr");


                    }
            }
        } else {
            setIsPurchased(false, this);

        }
    }

    public void setIsPurchased(boolean isPurchased, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getIsPurchased already sees the new value.
        editor.putBoolean(RADIOS_PURCHASE, isPurchased);
        editor.apply();
    }


    //обрабатываем покупку
    @Override
    public void onPurchaseCompleted(Purchase purchase) { //вызывается когда совершается покупка
        Toast.makeText(this, getResources().getString(R.string.purchase_was_successful), Toast.LENGTH_SHORT).show();
        updatePurchase(purchase);
    }

    //обновление покупки при успешной покупке
    private void updatePurchase(Purchase purchase) {
        for (String sku : purchase.getSkus())
            switch (sku) {
                case RADIOS:



            }
    }

    private void loadinterstitialAd() {
        // The ad unit id comes from a string resource.
        String ad = getResources().getString(R.string.admob_i);
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, ad, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);

                // Caches the loaded ad for showInterstitial; a failed load leaves any previous ad
                // in place.
                adMob = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        });
    }

    //отправляем ид радио в проигрователь
    @Override
    public void sendItemId(int id) {
        // With no connection the player is not opened at all, and only a toast is shown.
        if (NetworkUtil.getConnectivityStatus(MainActivity.this) == NetworkUtil.TYPE_NOT_CONNECTED) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            PlayerIntent = new Intent(MainActivity.this, RadioPlayerActivity.class);
            // Every station with a matching id writes its extras, so if ids repeat the last one
            // wins; with no match the Intent is still passed on without extras.
            for (Radio radio : radioList.getRadio()) {
                if (radio.getId() == id) {
                    PlayerIntent.putExtra("id", radio.getId());
                    PlayerIntent.putExtra("title", radio.getTitle());
                    PlayerIntent.putExtra("url", radio.getUrl());
                    PlayerIntent.putExtra("img", radio.getImage());
                }
            }

            showInterstitial(PlayerIntent, MainActivity.this);
        }
    }

    //искать в адаптере по записи пользователя
    public void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // adapter is null when loadData failed to read the asset, so typing then does
                // nothing.
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.search);
        // The search item's action view is the androidx SearchView declared in the menu resource.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        search(searchView);
        return true;
    }


    private void loadData() {
        try {
            InputStream is = this.getAssets().open("radios.json");
            Gson gson = new Gson();
            // The asset is decoded explicitly as UTF-8.
            radioList = gson.fromJson(new InputStreamReader(is, "UTF-8"), RadioList.class);
            is.close();
            // Sorts by Radio's natural ordering, so Radio must implement Comparable; the adapter
            // receives the sorted list.
            Collections.sort(radioList.getRadio()); //сортируем радио
            adapter = new RadiosAdapter(radioList.getRadio(), MainActivity.this);
            adapter.setItemSendId(this); //интерфейс отправки ид
            // A one-column grid lays the rows out like a vertical list.
            rvList.setLayoutManager(new GridLayoutManager(MainActivity.this, 1));
            rvList.setItemAnimator(new DefaultItemAnimator());
            rvList.setAdapter(adapter);
        } catch (IOException e) {
            // On failure radioList and adapter stay null and the list stays empty.
            e.printStackTrace();
        }
    }

    private void showInterstitial(Intent intent, Context context) {
        // Buyers skip ads and go straight to the player.
        if (SettingsActivity.SettingsFragment.getIsPurchased(MainActivity.this)) {
            startActivity(intent);
        } else {
            // Offline callers also skip the ad, since none could load.
            if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_NOT_CONNECTED) {
                startActivity(intent);
            } else {
                // Only mobile or Wi-Fi connections reach the ad path.
                if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_MOBILE | NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_WIFI) {
                    if (!SettingsActivity.SettingsFragment.getIsPurchased(MainActivity.this)) {
                        // Starts a fresh, asynchronous load; the check below still sees the ad
                        // cached by an earlier load, if any.
                        loadinterstitialAd();
                        // With a cached ad the player waits for the ad's dismissal; without one
                        // the player opens now.
                        if (adMob != null) {
                            adMob.show(MainActivity.this);
                        } else {
                            startActivity(intent); //переходим на актив url
                        }
                        // Attached after show(); on dismissal it clears the used ad, opens the
                        // player and requests the next ad so a later tap has one ready.
                        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                adMob = null; //аккуратно обнуляем ссылку и переходим в нужное место
                                startActivity(intent);  //переходим на актив url
                                loadinterstitialAd();        //еще раз грузим новый

                            }
                        };
                        if (adMob != null) {
                            adMob.setFullScreenContentCallback(fullScreenContentCallback);
                        }

                    } else {
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iapHelper != null) {
            // Closes the billing helper's connection when the activity goes away.
            iapHelper.endConnection();
        }
    }
}
