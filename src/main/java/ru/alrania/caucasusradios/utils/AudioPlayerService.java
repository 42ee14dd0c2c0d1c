/*
 * Runs audio playback as a foreground service driven by start intents. A STARTFOREGROUND_ACTION
 * intent stores the stream extras, posts the notification and starts AudioPlayer. A
 * STOPFOREGROUND_ACTION intent stops playback, tells RadioPlayerActivity and ends the service. In
 * between, a phone-state listener registered in onCreate stops the stream during calls and
 * restarts it when the line goes idle, using the isPlay flag and the last stream and source stored
 * by onStartCommand. The notification's Stop button, or its delete intent on older systems, sends
 * STOPFOREGROUND_ACTION back to this same service.
 */
package ru.alrania.caucasusradios.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.activity.MainActivity;
import ru.alrania.caucasusradios.activity.RadioPlayerActivity;

/**
 * Класс, в котором с помощью нотификации осуществляется контроль audio-плеера в foreground-режиме.
 * Helper class for foreground services
 * Необходимо зарегистрировать в AndroidManifest.xml
 */
public class AudioPlayerService extends Service {

    /**
     * Extra keys are prefixed with the service's simple class name. KEY_AUDIO's value ends in
     * ".KEY_RADIO", so senders must use these constants rather than typed strings.
     */
    public static final String
            KEY_STREAM = AudioPlayerService.class.getSimpleName() + ".KEY_STREAM";
    public static final String
            KEY_AUDIO = AudioPlayerService.class.getSimpleName() + ".KEY_RADIO";
    public static final String
            KEY_IMG = AudioPlayerService.class.getSimpleName() + ".KEY_IMG";
    public static final String
            KEY_AUDIO_SOURCE = AudioPlayerService.class.getSimpleName() + ".KEY_AUDIO_SOURCE";


    /**
     * Overwritten from every incoming intent, including the notification's stop intent, which
     * carries no extras and so leaves these null.
     */
    String stream;
    String audio;
    String audioSource;
    String img;

    /**
     * Refers to the running service from the first onStartCommand until onDestroy clears it.
     */
    public static Context context;

    Notification notification;
    NotificationManager notificationManager;

    /**
     * True while this service expects audio to be playing. The call listener stops playback only
     * when it is set and restarts it only when it is clear.
     */
    boolean isPlay = false;

    private TelephonyManager tm;
    CallStateListener callStateListener;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is controlled only through startService intents.
        return null;
    }

    /**
     * Builds the notification for the running SDK and promotes the service to the foreground with
     * it. Every branch uses PLAYER_SERVICE_ID, so a later call replaces the earlier notification
     * instead of adding one.
     */
    private void showNotification() {

        // Intent for Click
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(AudioPlayerConstants.ACTION.MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens MainActivity in a fresh task, because CLEAR_TASK together
        // with NEW_TASK drops the activities already in that task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Intent for Delete and Notification buttons
        Intent notificationDeleteIntent = new Intent(this, AudioPlayerService.class);
        notificationDeleteIntent.setAction(AudioPlayerConstants.ACTION.STOPFOREGROUND_ACTION);
        // Targets this service itself, so onStartCommand receives STOPFOREGROUND_ACTION and runs
        // the full stop path.
        PendingIntent pendingDeleteIntent = PendingIntent.getService(this, 0, notificationDeleteIntent, 0);


        // Before KitKat no action button is added; swiping the notification away fires the delete
        // intent instead and stops the stream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getString(R.string.playing) + " " + audio)
                    .setContentText(getResources().getString(R.string.open_list))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setDeleteIntent(pendingDeleteIntent)
                    .setContentIntent(pendingIntent).build();

            startForeground(AudioPlayerConstants.NOTIFICATION_ID.PLAYER_SERVICE_ID, notification);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getString(R.string.playing) + " " + audio)
                    .setContentText(getResources().getString(R.string.open_list))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .addAction(R.drawable.icon_stop, getResources().getString(R.string.stop), pendingDeleteIntent)
                    .setContentIntent(pendingIntent).build();

            startForeground(AudioPlayerConstants.NOTIFICATION_ID.PLAYER_SERVICE_ID, notification);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);

            // Android O and later require a channel. Creating one whose id already exists does not
            // add a second channel, so repeating this on every start leaves just one.
            String id = "cradioID";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(id, "Radio Channel", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, id)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.playing) + " " + audio)
                    .setColor(Color.RED)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId(id)
                    .addAction(R.drawable.icon_stop, getResources().getString(R.string.stop), pendingDeleteIntent)
                    .setContentIntent(pendingIntent);

            startForeground(AudioPlayerConstants.NOTIFICATION_ID.PLAYER_SERVICE_ID, notificationBuilder.build());
        }

    }


    /**
     * private class that obtains information about the state of the call
     * приватный класс получает информацию о состоянии вызова
     */
    private class CallStateListener extends PhoneStateListener {

        /**
         * Shares isPlay and stream with onStartCommand. Clearing isPlay when a call begins is what
         * lets the later IDLE state restart the same stream.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // A ringing call, or one begun without ringing, stops playback; IDLE after it
                // restarts the stream.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (isPlay) {
                        AudioPlayer.stopPlayer();
                        isPlay = false;
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    if (isPlay) {

                        AudioPlayer.stopPlayer();

                        isPlay = false;
                    }
                    break;

                // IDLE is also delivered when the listener is first registered; before any start
                // command, or after a stop command, there is no stream to resume.
                case TelephonyManager.CALL_STATE_IDLE:
                    // Restarting needs both a cleared flag and a stored stream. Setting isPlay
                    // first means a repeated IDLE event does not start the player twice.
                    if (!isPlay && stream != null) {
                        isPlay = true;
                        AudioPlayer.startPlayer(stream, audioSource, AudioPlayerService.this
                        );
                    }

                    break;

            }
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // создаем экземпляр класса, который получает информацию о состоянии вызова
        callStateListener = new CallStateListener();
        // вызываем слушатель
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command overwrites the stored extras, so the call listener always resumes the
        // most recently requested stream.
        context = this;
        stream = intent.getStringExtra(KEY_STREAM);
        audio = intent.getStringExtra(KEY_AUDIO);
        audioSource = intent.getStringExtra(KEY_AUDIO_SOURCE);
        img = intent.getStringExtra(KEY_IMG);

        if (intent.getAction() != null && intent.getAction().equals(AudioPlayerConstants.ACTION.STARTFOREGROUND_ACTION)) {
            isPlay = true;

            showNotification();
            // The notification is posted first, so the service is already in the foreground when
            // playback starts. audioSource selects AudioPlayer's "internet" or "local" branch.
            AudioPlayer.startPlayer(stream, audioSource, this
            );

        } else if (intent.getAction() != null && intent.getAction().equals(AudioPlayerConstants.ACTION.STOPFOREGROUND_ACTION)) {
            // Cleared before anything else, so a later IDLE call state cannot restart playback.
            isPlay = false;
            // --- stop Broadcast
            Intent i = new Intent(RadioPlayerActivity.BROADCAST_ACTION);
            i.putExtra(RadioPlayerActivity.SERVICE_PARAM, RadioPlayerActivity.SERVICE_STATUS);
            sendBroadcast(i);
            AudioPlayer.stopPlayer();
            stopForeground(true);
            // set false to RadioPlayerActivity
            RadioPlayerActivity.isPlay = false;
            // stopSelf leads to onDestroy, which unregisters the call listener and stops the
            // player again.
            stopSelf();


        }

        // If the system kills the service, it is restarted with the last delivered intent, so a
        // start intent replays and playback resumes.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering first keeps an IDLE callback from restarting the player after the service
        // is gone.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

        AudioPlayer.stopPlayer();

        stopForeground(true);
        context = null;
    }


}
