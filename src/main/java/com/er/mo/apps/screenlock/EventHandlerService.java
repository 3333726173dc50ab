/*
 * Runs as a started service that owns two optional components, a ScreenLockMonitor and a
 * UserPresentReceiver. They are switched on and off by the action strings that SettingsActivity
 * sends with each start request. On Android O and later, onCreate puts the service in the
 * foreground with a low-importance, silent notification. Each start or stop action first stops the
 * current instance of the component it targets. Once neither component is left, the service stops
 * itself, and onDestroy stops whatever remains.
 */
package com.er.mo.apps.screenlock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class EventHandlerService extends Service {

    /**
     * Each field is null while its component is off. The stop helpers test and reset this, and
     * onStartCommand uses both nulls to decide whether to stop.
     */
    private ScreenLockMonitor shakeMonitor = null;
    private UserPresentReceiver unlockSoundReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForegroundNotice() {
        // Before O no channel or foreground notice is created, and the service runs as a plain
        // started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel_id_notification_0";
            String channelTitle = getString(R.string.notification_title);
            String channelDescription = getString(R.string.notification_description);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
            // VISIBILITY_SECRET keeps the notice off the lock screen, and setAutoCancel(false)
            // leaves it in place when tapped.
            Notification notice = new Notification.Builder(this, channelId)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(getString(R.string.notification_content))
                    .setAutoCancel(false)
                    .setVisibility(Notification.VISIBILITY_SECRET).build();
            startForeground(2004, notice);
        }
    }

    private void stopShakeMonitor() {
        if (shakeMonitor != null) {
            shakeMonitor.stop();
            shakeMonitor = null;
        }
    }

    private void stopUnlockSoundReceiver() {
        if (unlockSoundReceiver != null) {
            unlockSoundReceiver.unregister();
            unlockSoundReceiver = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopShakeMonitor();
        stopUnlockSoundReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (SettingsActivity.ACTION_START_SHAKE_TO_LOCK.equals(action)) {
            stopShakeMonitor();
            shakeMonitor = new ScreenLockMonitor(this);
        } else if (SettingsActivity.ACTION_STOP_SHAKE_TO_LOCK.equals(action)) {
            stopShakeMonitor();
        } else if (SettingsActivity.ACTION_START_UNLOCK_SOUND.equals(action)) {
            stopUnlockSoundReceiver();
            unlockSoundReceiver = new UserPresentReceiver(this);
        } else if (SettingsActivity.ACTION_STOP_UNLOCK_SOUND.equals(action)) {
            stopUnlockSoundReceiver();
        }
        // With no component left there is nothing to keep alive, so the service stops and asks not
        // to be restarted. Otherwise the last intent is redelivered if the process is killed.
        if (shakeMonitor == null && unlockSoundReceiver == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        return Service.START_REDELIVER_INTENT;
    }
}
