package ru.alrania.caucasusradios.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Objects;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.utils.AudioPlayer;
import ru.alrania.caucasusradios.utils.AudioPlayerConstants;
import ru.alrania.caucasusradios.utils.AudioPlayerService;
import ru.alrania.caucasusradios.utils.NetworkUtil;

public class SongPlayerActivity extends AppCompatActivity {

    private ImageButton exo_play, exo_pause;
    private String songPath, songTitle, songSize;
    private int songID = 0;
    private LinearLayout songInfo;
    private AdView mAdView;

    private String MAYBE_ACTION = "MAYBE_ACTION";
    /**
     * A separate flag from RadioPlayerActivity.isPlay, and unlike that one it has no status
     * receiver that clears it.
     */
    public static boolean isPlay;
    BroadcastReceiver br;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_song_player);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);

        songInfo = findViewById(R.id.songInfo);
        // Assigns a static field, so it still points at this screen's view after the activity is
        // gone.
        AudioPlayer.playerView = findViewById(R.id.player);
        exo_pause = findViewById(R.id.exo_pause);
        exo_play = findViewById(R.id.exo_play);


        songTitle = getIntent().getExtras().getString("title");
        songPath = "file://" + getIntent().getExtras().getString("path");
        songSize = getIntent().getExtras().getString("size");
        songID = getIntent().getExtras().getInt("id");

        TextView title = findViewById(R.id.audioTitle);
        title.setText(getResources().getString(R.string.song_title) + ": " + songTitle);

        // Starts playback right away, and with no connectivity check, since the source is a local
        // file.
        startPlayerService();

        System.out.println(songPath);

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        IntentFilter intFilt = new IntentFilter(MAYBE_ACTION);
        registerReceiver(br,intFilt);

        // Pausing sends the stop intent but changes neither button's visibility.
        exo_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayerService();
            }
        });

        exo_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayerService();
            }
        });

        if (NetworkUtil.getConnectivityStatus(this)==NetworkUtil.TYPE_NOT_CONNECTED) {

            // The banner is only created when online, so it may not exist yet
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }

        } else if(NetworkUtil.getConnectivityStatus(this)==NetworkUtil.TYPE_MOBILE |
                NetworkUtil.getConnectivityStatus(this)==NetworkUtil.TYPE_WIFI) {

            // Built here with the player ad unit and added to songInfo; the size is set later in
            // loadAdViewBanner.
            mAdView = new AdView(this);
            mAdView.setAdUnitId(getString(R.string.admob_player_activity));
            songInfo.addView(mAdView);

            loadAdViewBanner();
        }
    }

    /**
     * The ad size is set before loadAd, since the request needs a size.
     */
    private void loadAdViewBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        mAdView.loadAd(adRequest);
    }

    /**
     * Turns the screen width in pixels into dp: a width of 1080 px at density 2.625 gives 411.4,
     * which truncates to 411 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public void startPlayerService() {
        Intent startIntent = new Intent(this, AudioPlayerService.class);
        startIntent.putExtra(AudioPlayerService.KEY_STREAM, songPath);
        startIntent.putExtra(AudioPlayerService.KEY_AUDIO_SOURCE, "local");
        startIntent.putExtra(AudioPlayerService.KEY_AUDIO, songTitle);
        startIntent.setAction(AudioPlayerConstants.ACTION.STARTFOREGROUND_ACTION);
        startService(startIntent);
        isPlay = true;

        // Swaps the buttons only while play is visible, so calling this again while playing leaves
        // them unchanged.
        if (exo_play.getVisibility() == View.VISIBLE) {
            exo_play.setVisibility(View.GONE);
            exo_pause.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the MAYBE_ACTION receiver registered in onCreate.
        unregisterReceiver(br);
    }

    private void stopPlayerService() {
        Intent stopIntent = new Intent(this, AudioPlayerService.class);
        stopIntent.setAction(AudioPlayerConstants.ACTION.STOPFOREGROUND_ACTION);
        stopService(stopIntent);
        isPlay = false;
    }
}
