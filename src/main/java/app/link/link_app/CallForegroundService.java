/*
 * Runs a foreground service that keeps an ongoing call notification up while a call continues in
 * the background. onCreate makes sure the notification channel exists, and onStartCommand builds
 * the notification from the optional "title" and "text" extras and promotes the service with
 * startForeground. The notification offers two ways back into MainActivity: a tap that opens it,
 * and an end action that passes an "end_call" extra. onDestroy takes the notification down again.
 */
package app.link.link_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

import kotlin.text.StringsKt;

public final class CallForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound, so there is no binder to return.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; older releases use the builder without a
        // channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            Object systemService = getSystemService("notification");
            NotificationManager notificationManager = (NotificationManager) systemService;
            // Creating the channel on every start would be harmless, but checking first keeps any
            // settings the user changed on an existing channel.
            if (notificationManager.getNotificationChannel("titai_call") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("titai_call", "المكالمات", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Passing true removes the notification along with the foreground state; a failure
            // here must not stop super.onDestroy from running.
            stopForeground(true);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title;
        String text = "المكالمة شغالة في الخلفية";
        // A null intent, a missing extra or a blank extra all fall back to the default title; for
        // example a title extra of "   " counts as blank and becomes the default.
        if (intent != null) {
            String titleExtra = intent.getStringExtra("title");
            if (titleExtra == null) {
                title = "مكالمة جارية";
            } else {
                if (StringsKt.isBlank(titleExtra)) {
                    titleExtra = null;
                }
                String nonBlankTitle = titleExtra;
                if (nonBlankTitle == null) {
                    title = "مكالمة جارية";
                } else {
                    title = nonBlankTitle;
                }
            }
        } else {
            title = "مكالمة جارية";
        }
        if (intent != null) {
            String textExtra = intent.getStringExtra("text");
            if (textExtra != null) {
                if (StringsKt.isBlank(textExtra)) {
                    textExtra = null;
                }
                String nonBlankText = textExtra;
                if (nonBlankText == null) {
                    text = "المكالمة شغالة في الخلفية";
                } else {
                    text = nonBlankText;
                }
            }
        } else {
            text = "المكالمة شغالة في الخلفية";
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 1 keeps this PendingIntent separate from the content one at code 0; the two
        // intents differ only in extras, which PendingIntent matching ignores, so
        // FLAG_UPDATE_CURRENT on a shared code would let one overwrite the other.
        PendingIntent endCallIntent = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("end_call", true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, "titai_call");
        } else {
            builder = new Notification.Builder(this);
        }
        // setOngoing stops the user from swiping the notification away, and setOnlyAlertOnce keeps
        // later restarts with new text from alerting again.
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_menu_call).setContentTitle(title).setContentText(text).setOngoing(true).setOnlyAlertOnce(true).setContentIntent(contentIntent).addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel), "إنهاء", endCallIntent).build()).build();
        try {
            // From API 29 the service declares itself as a microphone foreground service; the
            // shared id 4201 means each new start replaces the same notification.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(4201, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(4201, notification);
            }
        } catch (Exception e) {
            // If the typed call is rejected, it retries without a type; if that also fails, the
            // service stops itself instead of running without a notification.
            try {
                startForeground(4201, notification);
            } catch (Exception e1) {
                stopSelf();
            }
        }
        // START_NOT_STICKY means the system will not recreate the service after killing it, so it
        // runs only while the app keeps it started.
        return START_NOT_STICKY;
    }
}
