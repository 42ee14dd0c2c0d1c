/*
 * Runs radio playback as a foreground service. A start-foreground intent carrying a stream URL and
 * station name posts a notification and starts RadioPlayer. A stop-foreground intent tears
 * everything down, and the notification's stop action or dismissal sends that same intent. The
 * stream is kept in a field so a phone-state listener, registered in onCreate and unregistered in
 * onDestroy, can stop playback when a call rings or is answered and restart that stream once the
 * line is idle. The isPlay flag is shared by onStartCommand and that listener to decide whether a
 * pause or a resume is due.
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

import androidx.core.app.NotificationCompat;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.activity.MainActivity;
import ru.alrania.caucasusradios.activity.PlayerActivity;

public class PlayerService extends Service{


    /**
     * Extra keys for the stream URL and station name; the class's simple name is prefixed, giving
     * values such as "PlayerService.KEY_STREAM".
     */
    public static final String KEY_STREAM = PlayerService.class.getSimpleName() +
            ".KEY_STREAM";
    public static final String KEY_RADIO = PlayerService.class.getSimpleName() +
            ".KEY_RADIO";
    public static Context context;
    String stream, radio;
    /**
     * Playback flag shared by onStartCommand and CallStateListener; it decides whether a
     * call-state change stops RadioPlayer or starts it again.
     */
    boolean isPlay = false;
    Notification notification;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is driven only through start
        // intents.
        return null;

    }

    /**
     * Builds the tap and stop PendingIntents, then posts the foreground notification titled with
     * the current station name, choosing one of three builds by API level.
     */
    private void showNotification(){

        // Tapping the notification opens MainActivity in a fresh task, because CLEAR_TASK together
        // with NEW_TASK drops any activities already in that task.
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.setAction(PlayerConstants.ACTION.MAIN_ACTION);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notifyIntent, 0);

        // Sends STOPFOREGROUND_ACTION back to this service so onStartCommand runs its stop branch;
        // below KitKat it fires when the notification is dismissed, otherwise from the Стоп
        // button.
        Intent dIntent = new Intent(this, PlayerService.class);
        dIntent.setAction(PlayerConstants.ACTION.STOPFOREGROUND_ACTION);

        PendingIntent deleteIntent = PendingIntent.getService(this,
                0, dIntent, 0);

        // Below KitKat the stop intent is attached as the delete intent instead of an action
        // button.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle("Играет: " + radio)
                    .setContentText("Открыть список радиостанций")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setDeleteIntent(deleteIntent)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(PlayerConstants.NOTIFICATION_ID.PLAYER_SERVICE_ID, notification);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)){
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle("Играет: " + radio)
                    .setContentText("Открыть список радиостанций")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .addAction(R.drawable.icon_stop, "Стоп", deleteIntent)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(PlayerConstants.NOTIFICATION_ID.PLAYER_SERVICE_ID, notification);
        }
        // From Oreo on, a notification must belong to a channel, so the channel is created before
        // posting; creating it again with the same id does not add a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
             String channelId = "cradioID";
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel notificationChannel = new NotificationChannel(channelId,"Radio Channel",NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);

            // On Oreo and later the built notification is only posted, not stored in the
            // notification field.
            startForeground(PlayerConstants.NOTIFICATION_ID.PLAYER_SERVICE_ID, new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("Играет: " + radio)
                    .setContentText("Открыть список радиостанций")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId(channelId)
                    .addAction(R.drawable.icon_stop, "Стоп", deleteIntent)
                    .setContentIntent(pendingIntent)
                    .build());
        }


    }

    //считываем состояния звонков
    private class CallStateListener extends PhoneStateListener {

        //получаем состояние вызовов
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch(state){
                //Телефон в режиме разговора
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //вызов продолжается или начинается; останавливаем аудиоплеер
                    if(isPlay){
                        // stopPlayer only stops the shared ExoPlayer; the next startPlayer call
                        // releases it and builds a new one.
                        RadioPlayer.stopPlayer();
                        isPlay = false;
                    }
                    break;

                //телефон не используется, ON HOOK
                case TelephonyManager.CALL_STATE_IDLE:
                    //вызов окончен или звонков не было
                    // Before any start command, or after a stop command, there is no stream to
                    // resume.
                    if(!isPlay && stream != null){
                        // The flag is set before starting so a further IDLE event does not start
                        // the stream a second time.
                        isPlay = true;
                        // Uses the last stream from onStartCommand.
                        RadioPlayer.startPlayer(PlayerService.this.stream,
                                PlayerService.this);
                    }
                    break;

                //телефон звонит
                case TelephonyManager.CALL_STATE_RINGING:
                    //телефон звонит; останавливаем аудиоплеер
                    if(isPlay){
                        // isPlay is cleared here, off hook and on the stop action, so IDLE after a
                        // call resumes playback.
                        RadioPlayer.stopPlayer();
                        isPlay = false;
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Call-state listening begins when the service is created, before the first
        // onStartCommand, so stream can still be null when the first event arrives.
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept in a static field so code outside the service can reach the running instance;
        // cleared in onDestroy.
        PlayerService.context = this;
        // Both extras are read on every start command, including stop; the stop intent built in
        // showNotification carries no extras, so both fields become null there.
        stream = intent.getStringExtra(KEY_STREAM);
        radio = intent.getStringExtra(KEY_RADIO);
        // An intent with any other action, or none, only updates the extras and leaves playback
        // and the notification as they are.
        if (intent.getAction() != null
                && intent.getAction().equals(PlayerConstants.ACTION.STARTFOREGROUND_ACTION)) {
            isPlay = true;
            showNotification();
            RadioPlayer.startPlayer(stream, this);
        } else if (intent.getAction() != null
                && intent.getAction().equals(PlayerConstants.ACTION.STOPFOREGROUND_ACTION)) {
            isPlay = false;
            // Tells PlayerActivity that the service has stopped, then also clears that activity's
            // static play flag.
            Intent brdCstIntent = new Intent(PlayerActivity.BROADCAST_ACTION);
            brdCstIntent.putExtra(PlayerActivity.SERVICE_PARAM, PlayerActivity.SERVICE_STATUS);
            sendBroadcast(brdCstIntent);
            RadioPlayer.stopPlayer();
            stopForeground(true);
            PlayerActivity.isPlay = false;
            // stopSelf leads to onDestroy, which unregisters the call listener and stops the
            // player again.
            stopSelf();
        }

        // START_REDELIVER_INTENT has the system restart a killed service with its last delivered
        // intent, so playback resumes from that intent's extras.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LISTEN_NONE removes the listener so call events no longer reach a destroyed service.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        RadioPlayer.stopPlayer();
        stopForeground(true);
        context = null;
    }
    Notification status;

    /**
     * The manager and listener are kept in fields so onDestroy can unregister the same listener
     * registered in onCreate.
     */
    private TelephonyManager tm;
    CallStateListener callStateListener;
    NotificationManager notificationManager;

}
