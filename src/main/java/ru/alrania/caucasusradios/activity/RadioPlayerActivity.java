/*
 * Shows one internet radio station, given by intent extras, and controls playback by sending start
 * and stop intents to AudioPlayerService rather than playing audio itself. The static isPlay flag
 * is set when those intents are sent and cleared by a status broadcast from the service, and
 * recording is refused while it is false. Recording runs through an AudioRecorder that
 * reCreateRecorder builds anew for each file, with the chronometer and the start/stop buttons
 * swapped while isRecording is true. Favorites are booleans in the default SharedPreferences, and
 * the toolbar menu shows them along with the network type that NetworkChangeReceiver reports.
 */
package ru.alrania.caucasusradios.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.Calendar;
import java.util.Objects;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.utils.AudioPlayerConstants;
import ru.alrania.caucasusradios.utils.AudioPlayerService;
import ru.alrania.caucasusradios.utils.AudioRecorder;
import ru.alrania.caucasusradios.utils.NetworkUtil;

public class RadioPlayerActivity extends AppCompatActivity {

    /**
     * Stays 0 when the extra is missing, and is used to build the favorites key.
     */
    private int radioID = 0;
    /**
     * Set from intent extras; radioImg is the base name of a PNG under the assets img folder.
     */
    private String radioTitle, radioUrl, radioImg;
    private int radioFav = 0;
    ImageButton btnPLayPause;
    private TextView txtRadio;
    private RoundedImageView imgRadio;
    private LinearLayout radioInfo;
    private ImageButton btnStartRecord, btnStopRecord;
    private Chronometer mChronometer;
    private LinearLayout layoutTime;
    private AdView mAdView;

    /**
     * Any broadcast with this action makes br close the screen.
     */
    private String MAYBE_ACTION = "MAYBE_ACTION";
    /**
     * Starts empty, so until the first network broadcast none of the menu branches match and the
     * signal item keeps the icon from the menu resource.
     */
    private String internetStatus = "";
    /**
     * Holds the file name most recently built by reCreateRecorder.
     */
    private String recordedFileName = null;
    /**
     * While true, both the home button and back refuse to leave the screen.
     */
    private boolean isRecording = false;
    private AudioRecorder audioRecorder;
    /**
     * Static, so a new player screen sees the value left by the previous one. It is set when the
     * start intent is sent and cleared when the stop intent is sent or a stop status arrives.
     * Recording is refused while it is false.
     */
    public static boolean isPlay;

    private Animation scaleAnimation = null;
    /**
     * Read from preferences in onCreate and flipped on each star tap, so a menu rebuild from
     * invalidateOptionsMenu draws the same star state.
     */
    private boolean mIsFavor = false;

    public static final String BROADCAST_ACTION = "ru.alrania.caucasusradios";
    /**
     * Zero is both the stopped status and the default used when the extra is absent, so a status
     * broadcast without SERVICE_PARAM also counts as stopped.
     */
    public static final int SERVICE_STATUS = 0;
    public static final String SERVICE_PARAM = "param";
    BroadcastReceiver br;
    BroadcastReceiver serviceReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);
        // requireNonNull throws if the theme gives no action bar; the next line relies on that
        // check having passed.
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Assumes the starting intent carries extras; getExtras() returning null would throw here.
        radioID = getIntent().getExtras().getInt("id");
        radioUrl = getIntent().getExtras().getString("url");
        radioImg = getIntent().getExtras().getString("img");
        radioTitle = getIntent().getExtras().getString("title");

        // The listener is empty, so the banner request below does not wait for initialization to
        // finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        radioInfo = findViewById(R.id.radioInfo);
        mAdView = findViewById(R.id.adView);

        // Only mobile or Wi-Fi shows and loads the banner; offline or any other type leaves the ad
        // view as the layout sets it.
        if (NetworkUtil.getConnectivityStatus(this)==NetworkUtil.TYPE_NOT_CONNECTED) {

        } else if(NetworkUtil.getConnectivityStatus(this)==NetworkUtil.TYPE_MOBILE |
                NetworkUtil.getConnectivityStatus(this)==NetworkUtil.TYPE_WIFI) {
            mAdView.setVisibility(View.VISIBLE);
            loadAdViewBanner();
        }

        btnPLayPause = findViewById(R.id.btnPLayPause);
        txtRadio = findViewById(R.id.audioTitle);
        imgRadio = findViewById(R.id.imgAudio);
        btnStartRecord = findViewById(R.id.btnStartRecord);
        btnStopRecord = findViewById(R.id.btnStopRecord);
        mChronometer = findViewById(R.id.chronometer);
        layoutTime = findViewById(R.id.layoutTime);
        btnStopRecord.setVisibility(View.GONE);
        layoutTime.setVisibility(View.GONE);

        setTitle(radioTitle);
        txtRadio.setText(radioTitle);

        Glide.with(this).load(Uri.parse("file:///android_asset/img/" + radioImg
                + ".png")).into(imgRadio);

        // Playback starts as soon as the screen opens, as long as any connection exists.
        if (NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED) {
            startPlayerService();
        }

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        IntentFilter intFilt = new IntentFilter(MAYBE_ACTION);
        registerReceiver(br,intFilt);

        // With radioID 7 the key is "favorite_id_7", the same key that removeFavor builds from the
        // id.
        mIsFavor = isFavor(this,"favorite_id_" + radioID);
    }

    /**
     * Writes only when a context and preferences are available; apply() saves asynchronously.
     */
    public void setFavor(Context context, String key, boolean value) {
        if( context != null   &&  context.getPackageName() != null   &&
                PreferenceManager.getDefaultSharedPreferences( context ) != null) {
            PreferenceManager.getDefaultSharedPreferences( context )
                    .edit().putBoolean(key,value).apply();
        }
    }

    /**
     * Removes the key instead of storing false; isFavor then falls back to its default of false,
     * so both give the same result.
     */
    public void removeFavor(Context context, int radioID) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("favorite_id_" + radioID).apply();
    }

    /**
     * Returns false for a missing key or a null context.
     */
    public  boolean isFavor( Context context, String key ) {
        if( context != null   &&  context.getPackageName() != null   &&
                PreferenceManager.getDefaultSharedPreferences( context ) != null) {
            return PreferenceManager
                    .getDefaultSharedPreferences( context )
                    .getBoolean(key, false);
        }
        return false;
    }

    /**
     * Loads the animation again on each call and keeps the latest one in scaleAnimation.
     */
    public void setScaleAnimation(View view) {
        scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
        view.startAnimation(scaleAnimation);
    }

    /**
     * Sets the layout's AdView to BANNER size and the player ad unit and requests an ad for it.
     */
    private void loadAdViewBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(getString(R.string.admob_player_activity));
        mAdView.loadAd(adRequest);
    }

    /**
     * The checks run in order: not playing shows a toast; an HLS URL blocks recording; API 29 and
     * up records without a storage permission; older versions record only once
     * WRITE_EXTERNAL_STORAGE is granted, and otherwise ask for it with request code 1.
     */
    public void onClickStartRecord() {
        if (!isPlay) {

            Toast.makeText(this, getResources().
                    getString(R.string.start_the_radio_first), Toast.LENGTH_SHORT).show();

        } else if (radioUrl.contains("m3u8")) {
            // Any URL with "m3u8" anywhere in it counts as HLS; this class never calls
            // setEnabled(true) on the two record buttons again.
            btnStartRecord.setVisibility(View.VISIBLE);
            btnStartRecord.setEnabled(false);
            btnStopRecord.setEnabled(false);

            Toast.makeText(this,
                    getResources().getString(R.string.hls_radio_cannot_be_recorded), Toast.
                            LENGTH_SHORT).show();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // A new recorder is built before each start, so every recording gets its own
            // timestamped file name.
            reCreateRecorder();
            Toast.makeText(this, getResources().
                    getString(R.string.radio_record) + " " + radioTitle, Toast.LENGTH_SHORT).show();
            audioRecorder.record();

            isRecording = true;
            btnStartRecord.setVisibility(View.GONE);
            layoutTime.setVisibility(View.VISIBLE);
            btnStopRecord.setVisibility(View.VISIBLE);

            // Setting the base to now makes the chronometer count from zero.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();

        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            reCreateRecorder();
            Toast.makeText(this, getResources().
                    getString(R.string.radio_record) + " " + radioTitle, Toast.LENGTH_SHORT).show();
            audioRecorder.record();

            isRecording = true;
            btnStartRecord.setVisibility(View.GONE);
            layoutTime.setVisibility(View.VISIBLE);
            btnStopRecord.setVisibility(View.VISIBLE);

            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();

        } else {
            // Request code 1 is the code onRequestPermissionsResult checks to retry the start.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            layoutTime.setVisibility(View.GONE);
        }
    }

    /**
     * Relies on audioRecorder having been built by an earlier start, which happens because this
     * button is shown only after a recording begins.
     */
    public void onClickStopRecord() {
        btnStartRecord.setVisibility(View.VISIBLE);
        layoutTime.setVisibility(View.GONE);
        btnStopRecord.setVisibility(View.GONE);
        audioRecorder.stopRecording();
        isRecording = false;
        mChronometer.stop();

        // On API 29 and up the message names the audio folder; on older versions it shows the path
        // of the caucasusradio folder under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Toast.makeText(this,
                    getResources().getString(R.string.file_saved_in_audio_folder),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.file_saved_to) + " " +
                            Environment.getExternalStorageDirectory() + File.separator + "caucasusradio",
                    Toast.LENGTH_SHORT).show();
        }

        // Leaves an idle recorder with a new name; the next start replaces it again through
        // reCreateRecorder.
        reCreateRecorder();
    }

    /**
     * Stops any recording still in progress before dropping the old recorder. A title of "Radio"
     * at 1700000000123 ms gives 1700000000 seconds and the name "Radio (caucasusradio)
     * 1700000000.mp3", so two builds within the same second get the same name.
     */
    public void reCreateRecorder(){
        if (audioRecorder != null) {
            if (audioRecorder.isRecording()) {
                audioRecorder.stopRecording();
            }
            audioRecorder = null;
        }
        String fileName = radioTitle + " (caucasusradio) " +  Calendar.getInstance().getTimeInMillis() / 1000 + ".mp3";
        recordedFileName = fileName;
        audioRecorder = new AudioRecorder(RadioPlayerActivity.this, radioUrl,
                fileName);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * isPlay and the stop icon are set as soon as the intent is sent, before the service reports
     * anything; a later stop status from the service resets them.
     */
    public void startPlayerService() {
        Intent startIntent = new Intent(this, AudioPlayerService.class);
        startIntent.putExtra(AudioPlayerService.KEY_STREAM, radioUrl);
        startIntent.putExtra(AudioPlayerService.KEY_AUDIO_SOURCE, "internet");
        startIntent.putExtra(AudioPlayerService.KEY_AUDIO, radioTitle);
        startIntent.putExtra(AudioPlayerService.KEY_IMG, radioImg);
        startIntent.setAction(AudioPlayerConstants.ACTION.STARTFOREGROUND_ACTION);
        startService(startIntent);
        isPlay = true;
        btnPLayPause.setImageResource(R.drawable.icon_stop);
    }

    /**
     * The stop action is set on the intent, but stopService ends the service whatever the action
     * is.
     */
    private void stopPlayerService() {
        Intent stopIntent = new Intent(this, AudioPlayerService.class);
        stopIntent.setAction(AudioPlayerConstants.ACTION.STOPFOREGROUND_ACTION);
        stopService(stopIntent);
        isPlay = false;
        btnPLayPause.setImageResource(R.drawable.icon_play);
    }

    /**
     * Runs again each time NetworkChangeReceiver calls invalidateOptionsMenu, which refreshes both
     * the star and the signal icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_menu, menu);
        MenuItem wifi = menu.findItem(R.id.action_signal);
        MenuItem fav = menu.findItem(R.id.actionFavorites);

        if (mIsFavor) {
            fav.setIcon(R.drawable.ic_star_yellow);
        } else {
            fav.setIcon(R.drawable.ic_star_white);
        }

        // internetStatus is compared with these localized strings; any other value leaves the
        // signal icon unchanged.
        if (internetStatus.equals(getResources().getString(R.string
                .connecting_via_mobile_internet))) {
            wifi.setIcon(R.drawable.ic_mobile);
        } else if (internetStatus.equals(getResources().getString(R.string
                .connecting_via_wifi))) {
            wifi.setIcon(R.drawable.ic_wifi);
        } else if (internetStatus.equals(getResources().getString(R.string
                .no_internet_connection))) {
            wifi.setIcon(R.drawable.ic_mobile_off);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is refused while recording, just as back is in onBackPressed, so a recording is
        // never left running by navigating away.
        if (id == android.R.id.home) {
            if (isRecording) Toast.makeText(RadioPlayerActivity.this, getResources().getString(
                    R.string.stop_recording_first), Toast.LENGTH_SHORT).show();
            else finish();
            return true;
        } else if (id == R.id.actionFavorites) {
            // The icon is changed on the item directly, so no menu rebuild is needed after a
            // toggle.
            if (mIsFavor) {
                removeFavor(this, radioID);
                Toast.makeText(RadioPlayerActivity.this, getResources().getString(
                        R.string.fav_deleted), Toast.LENGTH_SHORT).show();
                item.setIcon(R.drawable.ic_star_white);
                mIsFavor = false;
            } else {
                setFavor(this,"favorite_id_" + radioID,true);
                Toast.makeText(RadioPlayerActivity.this, getResources().getString(
                        R.string.fav_added), Toast.LENGTH_SHORT).show();
                item.setIcon(R.drawable.ic_star_yellow);
                mIsFavor = true;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Values other than 14 to 17, including the empty default, keep the text size from the
        // layout; the numbers are in sp.
        String fontSize = prefs.getString("radio_title_font_size", "");

            if (fontSize.equals("14")) {
                txtRadio.setTextSize(14);
            } else if (fontSize.equals("15")) {
                txtRadio.setTextSize(15);
            } else if (fontSize.equals("16")) {
                txtRadio.setTextSize(16);
            } else if (fontSize.equals("17")) {
                txtRadio.setTextSize(17);
            }

        // A status of 0 swaps the icon and clears isPlay. The receiver of the previous resume is
        // replaced, not kept beside the new one.
        if (serviceReceiver != null) unregisterReceiver(serviceReceiver);
        serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the param reads as 0 and is handled like a stop.
                int status = intent.getIntExtra(SERVICE_PARAM, SERVICE_STATUS);

                if (status == SERVICE_STATUS) {
                    btnPLayPause.setImageResource(R.drawable.icon_play);
                    isPlay = false;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
        registerReceiver(serviceReceiver, intentFilter);

        // One receiver is registered for two filters; the single unregisterReceiver call in
        // onDestroy removes every filter registered for it.
        registerReceiver(NetworkChangeReceiver, new IntentFilter(ConnectivityManager
                .CONNECTIVITY_ACTION));
        registerReceiver(NetworkChangeReceiver, new IntentFilter(WifiManager
                .WIFI_STATE_CHANGED_ACTION));

        // The record listeners are set on each resume, and each new one replaces the last.
        btnStartRecord.setOnClickListener(v -> onClickStartRecord());
        btnStopRecord.setOnClickListener(v -> onClickStopRecord());
    }

    /**
     * Saves the connection text from NetworkUtil and rebuilds the menu so the signal icon can
     * follow it.
     */
    private BroadcastReceiver NetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            internetStatus = NetworkUtil.getConnectivityStatusString(context);
            invalidateOptionsMenu();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unregisters all three receivers and stops a running recording, which nothing else could stop
     * once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (NetworkChangeReceiver != null) {
            unregisterReceiver(NetworkChangeReceiver);
        }
        unregisterReceiver(br);
        unregisterReceiver(serviceReceiver);

        // Relies on the recorder from the start that set isRecording; the toast still shows even
        // though the screen is closing.
        if (isRecording) audioRecorder.stopRecording();
        if (isRecording) Toast.makeText(RadioPlayerActivity.this, getResources().getString(
                R.string.stop_recording_first), Toast.LENGTH_SHORT).show();
    }

    /**
     * With a connection it toggles by isPlay; offline it always sends the stop intent and sets the
     * play icon, whatever the state was.
     */
    public void onPlayPause(View view) {
        setScaleAnimation(btnPLayPause);
        if (NetworkUtil.getConnectivityStatus(this)!=NetworkUtil.TYPE_NOT_CONNECTED) {
            if (isPlay) {
                stopPlayerService();
            } else {
                startPlayerService();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet_connection),
                    Toast.LENGTH_LONG).show();
            stopPlayerService();
        }
    }

    /**
     * An empty grantResults, as when the request is cancelled, counts as denied. On grant,
     * onClickStartRecord runs again and now passes the permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onClickStartRecord();
            } else {
                Toast.makeText(this, getResources().getString(
                        R.string.storage_access_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Offers the share text through a chooser; if no activity can handle it, an error toast is
     * shown.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(
                R.string.text_to_send));
        try {
            startActivity(Intent.createChooser(sendIntent, getResources().getString(
                    R.string.share_app)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back is refused while recording, for the same reason as the home button in
     * onOptionsItemSelected.
     */
    @Override
    public void onBackPressed() {
        if (isRecording) Toast.makeText(RadioPlayerActivity.this, getResources().getString(
                R.string.stop_recording_first), Toast.LENGTH_SHORT).show();
        else super.onBackPressed();
    }

    public void onBtnShare(View view) {
        shareApp();
    }
}
