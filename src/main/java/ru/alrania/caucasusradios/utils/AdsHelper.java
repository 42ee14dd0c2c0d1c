package ru.alrania.caucasusradios.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ru.alrania.caucasusradios.R;

/**
 * Класс небольшого хелпера, загрузки AdMob рекламы.
 */
public class AdsHelper {


    /**
     * Not read by any code in this file; whatever interval it sets is applied elsewhere.
     */
    public static final int INTERSTITIAL_INTERVAL = 1;

    /**
     * The view must be an AdView, or the cast throws ClassCastException; it stays in its layout
     * visibility when the ad unit id string is empty.
     */
    public static void admobLoader(Context context, Resources resources, View view) {
        // Баннер показываем только если задан идентификатор блока
        if (!resources.getString(R.string.admob_player_activity).equals("")) {
            // Инициализируем и загружаем баннер
            AdView mAdView = (AdView) view;
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        }
    }

}
