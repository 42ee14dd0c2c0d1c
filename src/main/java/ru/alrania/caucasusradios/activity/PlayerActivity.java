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
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.Calendar;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.SettingsActivity;
import ru.alrania.caucasusradios.utils.NetworkUtil;
import ru.alrania.caucasusradios.utils.PlayerConstants;
import ru.alrania.caucasusradios.utils.PlayerService;
import ru.alrania.caucasusradios.utils.AudioRecorder;

/**
 * Screen for one station: plays it through PlayerService, records non-m3u8 streams with
 * AudioRecorder, and shows ad and connection state. It expects "id", "url", "img" and "title"
 * extras; without extras, onCreate fails on getExtras().
 */
public class PlayerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener  {

    ImageButton btnPLayPause;
    BroadcastReceiver br, serviceReceiver;
    /**
     * Static, so every instance and other classes share it. It is set by startPlayerService and
     * stopPlayerService and cleared with the button icon by a stop broadcast from the service.
     */
    public static boolean isPlay;
    private int radioID;
    /**
     * MAYBE_ACTION is the broadcast action that makes this screen call finish().
     */
    private String radioUrl, radioImg, radioTitle, MAYBE_ACTION = "MAYBE_ACTION";
    public final static String BROADCAST_ACTION = "ru.alrania.caucasusradios";
    public final static String SERVICE_PARAM = "param";
    /**
     * Value 0 is both the "stopped" status and the default in getIntExtra, so a broadcast without
     * SERVICE_PARAM also switches the button to Play.
     */
    public final static int SERVICE_STATUS = 0;
    private TextView txtRadio;
    private RoundedImageView imgRadio;
    private ImageButton btnStartRecord;
    private ImageButton btnStopRecord;
    private AdView mAdView;
    private Chronometer mChronometer;
    private LinearLayout layoutTime;
    private AudioRecorder recorder;
    private String internetStatus = "";
    private String recordedFileName = null;
    private boolean isRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ButterKnife.bind(this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Получаем информацию о выбранной радиостанции
        this.radioID = getIntent().getExtras().getInt("id");
        this.radioUrl = getIntent().getExtras().getString("url");
        this.radioImg = getIntent().getExtras().getString("img");
        this.radioTitle = getIntent().getExtras().getString("title");

        // Получаем доступ к Ad UI
        mAdView = findViewById(R.id.adView);
        // Проверяем на подключение к Интернету
        if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.TYPE_NOT_CONNECTED){
            mAdView.setVisibility(View.GONE);
        }else{
            // Ads load only for mobile or Wi-Fi. Any other connected type leaves the ad view in
            // its layout state with no request.
            if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.TYPE_MOBILE | NetworkUtil.getConnectivityStatus(this) == NetworkUtil.TYPE_WIFI){
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }

        btnPLayPause = findViewById(R.id.btnPLayPause);
        txtRadio = findViewById(R.id.txtRadio);
        imgRadio = findViewById(R.id.imgRadio);
        btnStartRecord = findViewById(R.id.btnStartRecord);
        btnStopRecord = findViewById(R.id.btnStopRecord);
        mChronometer = findViewById(R.id.chronometer);
        layoutTime = findViewById(R.id.layoutTime);
        //invisible
        btnStopRecord.setVisibility(View.GONE);
        layoutTime.setVisibility(View.GONE);

        setTitle(radioTitle);
        txtRadio.setText(radioTitle);
        //Img
        Glide.with(this)
                .load(Uri.parse("file:///android_asset/img/" + radioImg + ".png"))
                .into(imgRadio);

        // Если доступен интернет
        if ((NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED)){
            startPlayerService();
        }

        // Регистрируем BroadcastReceiver
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Завершаемся при получении сообщения
                finish();
            }
        };
        // создаем фильтр для BroadcastReceiver
        IntentFilter intFilt = new IntentFilter(MAYBE_ACTION);
        // регистрируем (включаем) BroadcastReceiver
        registerReceiver(br, intFilt);

        // m3u8 streams cannot be recorded, so both record buttons are hidden up front;
        // onClickStartRecord checks again.
        if (radioUrl.contains("m3u8")){
            btnStartRecord.setVisibility(View.GONE);
            btnStopRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a recording. A new AudioRecorder is built first, so each recording gets its own file.
     * Without storage permission it requests it, and onRequestPermissionsResult calls back here
     * once granted.
     */
    @OnClick(R.id.btnStartRecord)
    public void onClickStartRecord() {
        if (!isPlay){
            Toast.makeText(this, "Сначала запустите радио", Toast.LENGTH_SHORT).show();
        }else{
            if (radioUrl.contains("m3u8")){
                btnStartRecord.setVisibility(View.GONE);
                btnStopRecord.setVisibility(View.GONE);
                layoutTime.setVisibility(View.GONE);
                Toast.makeText(this, "Данное радио нельзя пока что записывать!", Toast.LENGTH_SHORT).show();
            }else{
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    this.reCreateRecorder();
                    Toast.makeText(this, "Запись радио: " + radioTitle , Toast.LENGTH_SHORT).show();
                    recorder.record();
                    isRecording = true;
                    btnStartRecord.setVisibility(View.GONE);
                    layoutTime.setVisibility(View.VISIBLE);
                    btnStopRecord.setVisibility(View.VISIBLE);
                    // The chronometer base is the current elapsed realtime, so the timer shows the
                    // length of this recording from 00:00.
                    mChronometer.setBase(SystemClock.elapsedRealtime());
                    mChronometer.start();
                }else{
                    // Request code 1 must match the check in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    layoutTime.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Stops the recording, then builds a fresh AudioRecorder right away so the next start does not
     * reuse the saved file name.
     */
    @OnClick(R.id.btnStopRecord)
    public void onClickStopRecord() {
        btnStartRecord.setVisibility(View.VISIBLE);
        layoutTime.setVisibility(View.GONE);
        btnStopRecord.setVisibility(View.GONE);
        recorder.stopRecording();
        isRecording = false;
        mChronometer.stop();
        Toast.makeText(this, "Файл сохранен в: " + Environment.getExternalStorageDirectory() + File.separator + "caucasusradio", Toast.LENGTH_SHORT).show();
        this.reCreateRecorder();
    }

    /**
     * Stops any recording in progress and replaces the recorder with one for radioUrl. The file
     * name is the Unix time in seconds, for example "caucasusradios-1700000000.mp3", so two calls
     * within the same second produce the same name.
     */
    public void reCreateRecorder() {
        // If recorder existed, destroy it
        if (recorder != null) {
            if (recorder.isRecording()) {
                recorder.stopRecording();
            }
            // Let the garbage collector release the previous recorder.
            recorder = null;
        }

        // Create the new recorder

        // Generate file name
        this.recordedFileName = "caucasusradios-" + ((Calendar.getInstance().getTimeInMillis()) / 1000) + ".mp3";

        recorder = new AudioRecorder(this, this.radioUrl, this.recordedFileName);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // Пуск сервиса
    public void startPlayerService() {
        Intent i = new Intent(this, PlayerService.class);
        i.putExtra(PlayerService.KEY_STREAM, this.radioUrl);
        i.putExtra(PlayerService.KEY_RADIO, this.radioTitle);
        i.setAction(PlayerConstants.ACTION.STARTFOREGROUND_ACTION);
        startService(i);
        // isPlay and the icon change as soon as the start intent is sent, without waiting for the
        // stream to actually start.
        isPlay = true;
        btnPLayPause.setImageResource(R.drawable.icon_stop);
    }
    // Остановка сервиса
    private void stopPlayerService(){
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(PlayerConstants.ACTION.STOPFOREGROUND_ACTION);
        stopService(i);
        isPlay = false;
        btnPLayPause.setImageResource(R.drawable.icon_play);
    }

    // Обработчик нажатия на кнопку Play/Stop
    public void onPlayPause(View v){
        //Если подключено к интернету
        if( (NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED )){
            // если радио уже играет
            if (isPlay){
                // Стоп
                stopPlayerService();
            }else{
                // иначе Пуск
                startPlayerService();
            }
        }else{
            // иначе показать сообщение, что нет подключения к интернету
            Toast.makeText(this, "Нет подключения к интернету", Toast.LENGTH_LONG).show();
            // With no connection, pressing the button also stops the service, so playback never
            // continues offline.
            stopPlayerService();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.player_menu, menu);
        // The icon follows internetStatus. These strings must match what
        // NetworkUtil.getConnectivityStatusString returns word for word; any other value leaves
        // the icon from the menu resource.
        MenuItem signal = menu.findItem(R.id.action_signal);
        // Проверка на наличие подключения и поиск его типа
        if (internetStatus.equals("Подключение через мобильный интернет")) {
            signal.setIcon(R.drawable.ic_mobile);
        } else if (internetStatus.equals("Подключение через WI-FI")) {
            signal.setIcon(R.drawable.ic_wifi);
        } else if (internetStatus.equals("Нет подключения к интернету")) {
            signal.setIcon(R.drawable.ic_mobile_off);
        }
        return true;
    }

    // Установка размера текста в плеере из настроек
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String radio_title_font_size = prefs.getString("radio_title_font_size", "");

        if (radio_title_font_size.equals("14")) {
            txtRadio.setTextSize(14);
        }else if (radio_title_font_size.equals("15")) {
            txtRadio.setTextSize(15);
        } else if (radio_title_font_size.equals("16")) {
            txtRadio.setTextSize(16);
        }else if (radio_title_font_size.equals("17")) {
            txtRadio.setTextSize(17);
        }

        // The receiver of the previous resume is replaced, not kept beside the new one.
        if (serviceReceiver != null) unregisterReceiver(serviceReceiver);
        // Из сервиса получаем статус и при статусе 0 устанавливаем кнопку в позицию Play
        serviceReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                // Получаем из Intent параметры
                int param = intent.getIntExtra(SERVICE_PARAM, SERVICE_STATUS);
                // Если статус 0, то ставим кнопку на Play
                if(param == SERVICE_STATUS){
                    btnPLayPause.setImageResource(R.drawable.icon_play);
                    isPlay = false;
                }
            }
        };
        // Регистрируем broadcast receiver
        IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
        registerReceiver(serviceReceiver, intFilt);

        // The same receiver is registered for both actions. Either change re-reads the status and
        // rebuilds the menu icon.
        registerReceiver(NetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));//for phone network
        registerReceiver(NetworkChangeReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));//for wifi network
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (NetworkChangeReceiver != null){
            this.unregisterReceiver(NetworkChangeReceiver);
        }
        // br is registered in onCreate, so it is always present here. serviceReceiver exists only
        // if onResume has run.
        unregisterReceiver(br);
        unregisterReceiver(serviceReceiver);
        // A recording still running is stopped with the screen, which alone can stop it.
        if (isRecording) recorder.stopRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Calls onClickStartRecord again, which re-checks isPlay and the m3u8 case before
                // recording.
                onClickStartRecord(); // Запуск записи после получения разрешения
            } else {
                Toast.makeText(this, "Нет доступа к хранилищу!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }else if (isRecording) {
            Toast.makeText(this, "Сначала остановите запись!", Toast.LENGTH_SHORT).show();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if(id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
            // Opening About closes the player screen; Settings keeps it on the back stack.
            finish();
        } else if (id == R.id.nav_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.text_to_send));

            try {
                startActivity(Intent.createChooser(intent, "Поделиться приложением"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private BroadcastReceiver NetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            internetStatus = NetworkUtil.getConnectivityStatusString(context);
            invalidateOptionsMenu();
        }
    };
}
