/*
 * Runs one background sync per start request on the IntentService worker thread and turns its
 * outcome into a system notification. onHandleIntent builds a BkgdSync that reports to a
 * BkgdHandler, calls doSync, and then keeps running the current thread's Looper until mWasNotified
 * is set. BkgdHandler sets that flag and quits the Looper on the first finished-item or error
 * message, first showing a notification whose sound and vibration follow the preferences.
 */
package com.raldeno.macros.sync;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.raldeno.macros.MainActivity;
import com.raldeno.macros.R;

import java.lang.ref.WeakReference;

public class SyncIntentService extends IntentService {

    /**
     * Written by BkgdHandler and polled by onHandleIntent; it is reset at the start of each intent
     * so one run's result cannot end the next wait.
     */
    private boolean mWasNotified;

    /**
     * Entry point for callers; IntentService queues each start and handles requests one at a time
     * on its worker thread.
     */
    public static void startSync(Context context) {
        Intent svc = new Intent(context, SyncIntentService.class);
        context.startService(svc);
    }

    public SyncIntentService() {
        super("SyncIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            mWasNotified = false;
            BkgdHandler bkgdHandler = new BkgdHandler(this);
            Context context = getApplicationContext();
            BkgdSync sync = new BkgdSync(bkgdHandler, context);
            sync.doSync();
            // Sync messages are delivered through this thread's Looper, so it must run for
            // BkgdHandler to see them; loop returns after quit, and the flag check keeps waiting
            // until a terminating message has arrived.
            while (!mWasNotified) {
                Looper.loop();
            }
        }
    }

    /**
     * Static and holding only a WeakReference, so queued messages keep no strong reference to the
     * service.
     */
    private static class BkgdHandler extends Handler {
        private final WeakReference<SyncIntentService> syncservice;

        BkgdHandler(SyncIntentService service) {
            syncservice = new WeakReference<SyncIntentService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            SyncIntentService svc = syncservice.get();
            switch (msg.what) {
                // The first finished-item message ends the wait, so only one section's result is
                // shown for each run.
                case SyncBase.MESSAGE_FINNISHED_ITEM:
                    svc.showSuccess(msg.getData());
                    svc.mWasNotified = true;
                    break;
                case SyncBase.MESSAGE_ERROR:
                    svc.showError(msg.getData());
                    svc.mWasNotified = true;
                    break;
                case SyncBase.MESSAGE_PROGRESS:
                    svc.updateProgress(msg.arg1, msg.arg2);
                    break;
            }
            // Quitting the Looper is what lets Looper.loop in onHandleIntent return.
            if (svc.mWasNotified) {
                getLooper().quit();
            }
        }
    }

    /**
     * A status that upper-cases to contain "CONNECT", such as "failed to connect", produces no
     * notification; a null status still notifies, with empty text. Notification id 0 is shared
     * with showSuccess, so the newer notification replaces the older one.
     */
    private void showError(Bundle data) {
        String status = data.getString("status");
        if (status != null && status.toUpperCase().contains("CONNECT")) {
            return;
        }
        Intent intentToStartApp = new Intent(this, MainActivity.class);
        intentToStartApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent activity = PendingIntent.getActivity(this, 0, intentToStartApp, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("Falha ao sincronizar")
                .setContentText(status)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(activity)
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
        playNotificationRingtone();
        vibrateDevice();
    }

    /**
     * Notifies only when the count is above zero and shows that count as content info; a zero or
     * missing count is silent.
     */
    private void showSuccess(Bundle data) {
        int count = data.getInt("count", 0);
        if (count > 0) {
            Intent intentToStartApp = new Intent(this, MainActivity.class);
            intentToStartApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent activity = PendingIntent.getActivity(this, 0, intentToStartApp, 0);
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle("Novos dados recebidos")
                    .setContentText("Dados de vendas atualizados com sucesso!")
                    .setContentInfo(Integer.toString(count))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(activity)
                    .build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(0, notification);
            playNotificationRingtone();
            vibrateDevice();
        }
    }

    private void updateProgress(int i, int max) {
    }

    /**
     * An empty preference means no sound; if the key is absent, the system notification sound URI
     * is used.
     */
    private void playNotificationRingtone() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String ringtone = pref.getString("notifications_ringtone", "content://settings/system/notification_sound");
        if (TextUtils.isEmpty(ringtone)) {
            return;
        }
        Ringtone notification = RingtoneManager.getRingtone(this.getApplicationContext(), Uri.parse(ringtone));
        notification.play();
    }

    private void vibrateDevice() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        boolean vibrate = pref.getBoolean("notifications_vibrate", true);
        if (!vibrate) {
            return;
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // With vibrate(pattern, -1), entries alternate delay and on-time in milliseconds and -1
        // means no repeat: two 250 ms pulses separated by 500 ms.
        long[] pattern = {0, 250, 500, 250, 500};
        vibrator.vibrate(pattern, -1);
    }
}
