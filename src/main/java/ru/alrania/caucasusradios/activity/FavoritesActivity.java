/*
 * Shows the user's favorite radio stations and opens the player for a tapped one, sometimes after
 * a full-screen ad. On creation it collects saved favorite ids from the default shared preferences
 * and matches them against the station list in the bundled radios.json asset. It shows the sorted
 * matches in a list, or a placeholder when there are none. A tap arrives through sendItemId, which
 * builds the player intent and passes it to showInterstitial; that starts the player and finishes
 * this screen, except when the current interstitial is shown first. Billing callbacks store or log
 * the purchase state, and the bottom navigation switches to the other screens.
 */
package ru.alrania.caucasusradios.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.SettingsActivity;
import ru.alrania.caucasusradios.adapters.RadiosAdapter;
import ru.alrania.caucasusradios.interfaces.ItemSendId;
import ru.alrania.caucasusradios.models.Radio;
import ru.alrania.caucasusradios.models.RadioList;
import ru.alrania.caucasusradios.pay.IAPHelper;
import ru.alrania.caucasusradios.utils.NetworkUtil;

public class FavoritesActivity extends AppCompatActivity implements ItemSendId, IAPHelper.IAPHelperListener  {

    /**
     * Shows the favorites; it starts with a linear layout manager and loadData replaces that with
     * a one-column grid when there is data.
     */
    private RecyclerView rvList;
    private RadiosAdapter adapter;
    /**
     * Favorites matched against the asset list; sendItemId searches it by id, so it must be filled
     * before any tap.
     */
    private List<Radio> favRadioList;
    /**
     * Most recently loaded interstitial, set asynchronously by loadinterstitialAd and cleared when
     * an ad is dismissed; null until a load succeeds.
     */
    private InterstitialAd adMob;
    private ImageView imgNoData;
    private TextView txtNoData;
    private BottomNavigationView bottomNavigationView;
    private RadioList radioList;
    /**
     * Station ids parsed from preference keys in onCreate; loadData reads it, so it must be filled
     * first.
     */
    private List<Integer> radiosIdList;

    /**
     * Preference key under which setIsPurchased stores the purchase flag.
     */
    private static String RADIOS_PURCHASE = "RADIO";


    IAPHelper iapHelper ;
    /**
     * Replaced as a whole by onSkuListResponse.
     */
    HashMap<String, SkuDetails> skuDetailsHashMap = new HashMap<>();
    final String RADIOS ="caucasusradios";
    /**
     * Product ids this screen handles, holding the single RADIOS id.
     */
    private List<String> skuList = Arrays.asList(RADIOS);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        Objects.requireNonNull(getSupportActionBar()).setElevation(0);

        rvList =  findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        imgNoData = findViewById(R.id.imgNoData);
        txtNoData = findViewById(R.id.txtNoData);
        // Wires the bottom navigation before any data loads, so the favorites tab shows as
        // selected.
        changeMenu();
        radiosIdList = new ArrayList<Integer>();
        // Any preference whose key contains "favorite_id_" counts as a favorite; only the key is
        // read, never the stored value.
        Map<String, ?> allEntries = PreferenceManager.getDefaultSharedPreferences(this).getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if(entry.getKey().contains("favorite_id_")){
                // The prefix is 12 characters, so a key such as "favorite_id_42" yields "42"; the
                // rest must be a plain integer or parseInt throws.
                String i = entry.getKey().substring(12);
                radiosIdList.add(Integer.parseInt(i));
            }
        }
        loadData();

        // Preloads an ad so one may be ready by the time the user taps a station.
        loadinterstitialAd();

    }

    @Override
    public void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsHashMap) {
        this.skuDetailsHashMap = skuDetailsHashMap;
    }


    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchasesList) {
        if(purchasesList!=null){
            for (Purchase purchase : purchasesList) {
                for (String sku : purchase.getSkus()) {
                    switch (sku) {
                        case RADIOS:

                            System.out.println(sku+" rrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr");

                            break;
                        default:
                            break;
                    }
                }
            }
        }
        else{
            setIsPurchased(false,this);
        }
    }

    /**
     * Writes the flag with apply, which saves in the background, so a read right after the call
     * can run before the write reaches disk.
     */
    public void setIsPurchased(boolean value,Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(RADIOS_PURCHASE,value);
        editor.apply();
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        Toast.makeText(this, getResources().getString(R.string.purchase_was_successful), Toast.LENGTH_SHORT).show();
        updatePurchase(purchase);
    }

    private void updatePurchase(Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            switch (sku) {
                case RADIOS:
                    break;

                default:
                    break;
            }
        }
    }



    /**
     * Reads the station list from the assets each time it runs and rebuilds the favorites, then
     * switches between the list and the placeholder views.
     */
    private void loadData() {
        try {

            InputStream is = getAssets().open("radios.json");

            Gson gson = new Gson();
            radioList = gson.fromJson(new InputStreamReader(is, "UTF-8"), RadioList.class);
            is.close();

            favRadioList =  new ArrayList<>();
            // Walks every station against every saved id; because preference keys are unique, each
            // station is added at most once, in asset order before sorting.
            for(int i =0;i<radioList.getRadio().size();i++){

                for(Integer s:radiosIdList){
                    if(Objects.equals(radioList.getRadio().get(i).getId(), s)){
                        favRadioList.add(radioList.getRadio().get(i));
                    }
                }

            }


            if (favRadioList.size() != 0 ) {

                imgNoData.setVisibility(View.GONE);
                txtNoData.setVisibility(View.GONE);
                rvList.setVisibility(View.VISIBLE);
                // Relies on the ordering defined by Radio itself.
                Collections.sort(favRadioList);
                adapter = new RadiosAdapter(favRadioList, this);
                // Routes taps back to sendItemId on this activity.
                adapter.setItemSendId(this);
                rvList.setLayoutManager(new GridLayoutManager(this, 1));
                rvList.setItemAnimator(new DefaultItemAnimator());
                rvList.setAdapter(adapter);

            } else {
                imgNoData.setVisibility(View.VISIBLE);
                txtNoData.setVisibility(View.VISIBLE);
                rvList.setVisibility(View.GONE);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void sendItemId(int id) {

        if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.TYPE_NOT_CONNECTED) {

            Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();

        } else {
            Intent i = new Intent(this, RadioPlayerActivity.class);
            // Copies the fields of the favorite with the tapped id into the intent; if no favorite
            // matches, the intent goes out with no extras.
            for (Radio p : favRadioList) {
                if (p.getId() == id) {
                    i.putExtra("id", p.getId());
                    i.putExtra("title", p.getTitle());
                    i.putExtra("url", p.getUrl());
                    i.putExtra("img", p.getImage());
                }
            }
            showInterstitial(i,this);
        }

    }
    /**
     * Purchased users and offline users go straight to the player; on mobile or Wi-Fi the current
     * ad is shown if one has loaded, and the player starts when it is dismissed.
     */
    private void showInterstitial(final Intent intentActivity, final Context context) {


        if(SettingsActivity.SettingsFragment.getIsPurchased(this)){

            startActivity(intentActivity);
            finish();
            return;
        }

        if(NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_NOT_CONNECTED){
            startActivity(intentActivity);
            finish();

        }
        else{

            if(NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_MOBILE |
                NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_WIFI ){


                if(!SettingsActivity.SettingsFragment.getIsPurchased(this)) {

                    // Starts a fresh load for later taps; it finishes asynchronously, so the show
                    // below uses the ad loaded earlier.
                    loadinterstitialAd();
                    if (adMob != null) {
                        adMob.show(this);
                    } else {
                        startActivity(intentActivity);
                        finish();
                    }

                    // On dismissal the used ad is dropped, the player starts, this screen finishes
                    // and another ad is requested.
                    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            adMob = null;

                            startActivity(intentActivity);
                            finish();
                            loadinterstitialAd();
                        }

                    };
                    if (adMob != null) {
                        adMob.setFullScreenContentCallback(fullScreenContentCallback);
                    }
                }
                else{
                    startActivity(intentActivity);
                    finish();
                }
            }
        }
    }
    private void loadinterstitialAd() {
        // The load is asynchronous; a failure leaves adMob unchanged, so an ad loaded earlier
        // stays available.
        InterstitialAd.load(this, getResources().getString(R.string.admob_i), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                adMob = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        });
    }

    private void changeMenu() {

        bottomNavigationView = findViewById(R.id.bottom_nav);
        // Marks this screen's tab before the listener is attached.
        bottomNavigationView.setSelectedItemId(R.id.favorites);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    // Home only finishes this screen, so it returns to whatever activity lies
                    // beneath it.
                    case R.id.home:
                        closeActivity();
                        return true;
                    case R.id.favorites:
                        // Reselecting the current tab keeps this screen as it is.
                        return true;

                    case R.id.myfiles:
                        closeActivity();
                        startActivity(new Intent(getApplicationContext(), MySongsActivity.class));
                        // Switches screens with no transition animation, so the tab change looks
                        // instant.
                        overridePendingTransition(0, 0);
                        return true;
                    case R.id.about:
                        closeActivity();
                        startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                        overridePendingTransition(0, 0);
                        return true;
                    case R.id.settings:
                        closeActivity();
                        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                        overridePendingTransition(0, 0);
                        return true;

                }
                return false;
            }
        });
    }

    /**
     * Finishes this activity; every tab except favorites calls it before starting its screen.
     */
    private void closeActivity(){
        finish();
    }

}
