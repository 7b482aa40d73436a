/*
 * Keeps a low-importance foreground service with an ongoing notification while the nearby chat
 * runs. The service is started and stopped from MainActivity over the "titai/nearby_fgs" channel.
 * onCreate makes sure the "titai_nearby" notification channel exists, and onStartCommand builds
 * the notification from the optional title and text extras and calls startForeground. The service
 * ends when it is stopped, when its task is removed, or when no form of startForeground succeeds.
 */
package app.link.link_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import kotlin.text.StringsKt;

public final class NearbyForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound, so no binder is returned.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            Object systemService = getSystemService("notification");
            NotificationManager notificationManager = (NotificationManager) systemService;
            // The channel is made only when it is missing, so settings the user changed on an
            // existing channel are kept; before API 26 there are no channels.
            if (notificationManager.getNotificationChannel("titai_nearby") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("titai_nearby", "شات قريب", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // true also removes the notification; errors are ignored so super.onDestroy still
            // runs.
            stopForeground(true);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title;
        String text = "شغال";
        // A null intent, a missing extra or a blank extra all give the default title, and the text
        // extra falls back the same way below.
        if (intent != null) {
            String titleExtra = intent.getStringExtra("title");
            if (titleExtra == null) {
                title = "شات قريب";
            } else {
                if (StringsKt.isBlank(titleExtra)) {
                    titleExtra = null;
                }
                String nonBlankTitle = titleExtra;
                if (nonBlankTitle == null) {
                    title = "شات قريب";
                } else {
                    title = nonBlankTitle;
                }
            }
        } else {
            title = "شات قريب";
        }
        if (intent != null) {
            String textExtra = intent.getStringExtra("text");
            if (textExtra != null) {
                if (StringsKt.isBlank(textExtra)) {
                    textExtra = null;
                }
                String nonBlankText = textExtra;
                if (nonBlankText == null) {
                    text = "شغال";
                } else {
                    text = nonBlankText;
                }
            }
        } else {
            text = "شغال";
        }
        // Tapping the notification brings back the existing MainActivity through CLEAR_TOP |
        // SINGLE_TOP rather than stacking a new one; unlike the call notification there is no end
        // action.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, "titai_nearby");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).setContentTitle(title).setContentText(text).setOngoing(true).setOnlyAlertOnce(true).setContentIntent(contentIntent).build();
        try {
            // From API 29 the service is typed as a connected-device service; id 4202 differs from
            // the call service's 4201, so both notifications can be shown at the same time.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(4202, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(4202, notification);
            }
        } catch (Exception e) {
            // Retries without a type if the typed call throws, and stops the service when neither
            // call works.
            try {
                startForeground(4202, notification);
            } catch (Exception e1) {
                stopSelf();
            }
        }
        // Not sticky: after the process is killed the service stays down until the app starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Runs when the user removes the app's task; it drops the notification and stops the service
     * so it does not outlive the UI.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }
        stopSelf();
        super.onTaskRemoved(intent);
    }
}
