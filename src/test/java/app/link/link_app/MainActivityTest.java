/*
 * Drives MainActivity under Robolectric by calling its channels as the Dart side would, through
 * the messenger of the engine its fragment holds, then checks what Android and the Dart side were
 * asked to do. Every test calls launch first, because messenger() and the later controller calls
 * read the controller it sets. Robolectric only records service starts, so runStartedService takes
 * the next recorded start and runs that service by hand, and foreground then reads the
 * notification it put up. A test that starts two services must take their starts in the order they
 * were made.
 */
package app.link.link_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import unnamed.ChannelResult;
import unnamed.EngineMessenger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application whose shadow records the services and activities started, and which hands
     * out the system services the tests set and read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    private MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // channels and window flags are in place before a test's first call.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    private EngineMessenger messenger() {
        // Reaches the messenger of the engine that FragmentHostActivity.onCreate made, where the
        // activity's channels set their handlers; each launch makes a new engine and so a new
        // messenger.
        return controller.get().flutterFragment.delegate.engine.executor.messenger;
    }

    /** The Dart side's call, by channel name; the reply as the start prints it. */
    private String call(String channel, String method, Object... namesAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Pairs up names and values: ("title", "Nearby", "text", "Two peers") gives {title=Nearby,
        // text=Two peers}. An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        // A one-slot array lets the anonymous ChannelResult write the reply. The messenger runs
        // the handler before call returns, so an immediate reply has filled the slot by then, and
        // a handler that never replies leaves "none".
        String[] reply = {"none"};
        messenger().call(channel, method, arguments, new ChannelResult() {
            @Override
            public void success(Object result) {
                // A Boolean reply prints as "success true", the form the tests compare with.
                reply[0] = "success " + result;
            }

            @Override
            public void error(String code, String message, Object details) {
                // Only the code is kept, so tests match "error start_failed" whatever the message.
                reply[0] = "error " + code;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    /** Runs the service that the activity started last, as Android would. */
    private ServiceController<? extends Service> runStartedService(Class<? extends Service> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test when the next recorded start is for another service class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds a new instance for each recorded start, with the started intent, and sends
        // onStartCommand with flags 0 and start id 1; an earlier instance is never reused.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Notification foreground(ServiceController<? extends Service> service, int id) {
        // Checks the id the service gave startForeground (4202 for the nearby service, 4201 for
        // the call service in these tests) before the notification is read.
        assertEquals(id, shadowOf(service.get()).getLastForegroundNotificationId());
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static String title(Notification notification) {
        // Joins title and text with " / ", so "Nearby" and "Two peers" read "Nearby / Two peers".
        return notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private ClipboardManager clipboard() {
        return app.getSystemService(ClipboardManager.class);
    }

    @Test
    public void nearbyStartShowsTheForegroundNotification() throws Exception {
        launch();
        // start replies true as soon as the service start is requested; the service itself runs
        // only in runStartedService.
        assertEquals("success true", call("titai/nearby_fgs", "start", "title", "Nearby", "text", "Two peers"));
        var service = runStartedService(NearbyForegroundService.class);
        Notification notification = foreground(service, 4202);
        assertEquals("titai_nearby", notification.getChannelId());
        assertEquals("Nearby / Two peers", title(notification));
        // The channel is read back from the notification manager, so these checks see the settings
        // the activity created it with.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("titai_nearby");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
        // Reads the foreground service type declared for the service in the package manager's
        // manifest data, not a value of the running instance.
        assertEquals(16, app.getPackageManager().getServiceInfo(new ComponentName(app, NearbyForegroundService.class), 0).getForegroundServiceType());
    }

    @Test
    public void nearbyStopStopsTheServiceAndItsNotification() {
        launch();
        call("titai/nearby_fgs", "start");
        var service = runStartedService(NearbyForegroundService.class);
        assertEquals("success true", call("titai/nearby_fgs", "stop"));
        // Robolectric only records the stop request, so the test destroys the instance itself and
        // then expects no notification still posted.
        assertEquals(NearbyForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void openLocationAndBluetoothOpenTheSettingsInANewTask() {
        launch();
        assertEquals("success true", call("titai/nearby_fgs", "openLocation"));
        Intent location = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", location.getAction());
        // assertEquals compares the whole flags value, so NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, location.getFlags());
        assertEquals("success true", call("titai/nearby_fgs", "openBluetooth"));
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void callStartShowsTheCallNotificationAndAsksForNotifications() throws Exception {
        MainActivity activity = launch();
        assertEquals("success true", call("titai/call", "start", "title", "Ali", "text", "Talking"));
        Notification notification = foreground(runStartedService(CallForegroundService.class), 4201);
        assertEquals("titai_call", notification.getChannelId());
        assertEquals("Ali / Talking", title(notification));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("إنهاء", notification.actions[0].title);
        // POST_NOTIFICATIONS is not granted in this test, so starting a call also asks for it;
        // notificationsAreAskedForOnlyWhenNotGranted covers the granted case.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(128, app.getPackageManager().getServiceInfo(new ComponentName(app, CallForegroundService.class), 0).getForegroundServiceType());
    }

    @Test
    public void callStopStopsTheCallService() {
        launch();
        assertEquals("success true", call("titai/call", "stop"));
        assertEquals(CallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lockedRepliesTheKeyguardState() {
        launch();
        // The keyguard is locked after the launch, so locked reads the state at call time and
        // replies true.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals("success true", call("titai/call", "locked"));
    }

    @Test
    public void secureClearsTheClipboardOnlyWhenItHoldsTheGivenText() {
        launch();
        clipboard().setPrimaryClip(ClipData.newPlainText("", "copied since"));
        // The clipboard holds other text, so it is left as it is, yet the reply is still true.
        assertEquals("success true", call("titai/secure", "clearClipboardIfMatches", "expected", "code 1234"));
        assertEquals("copied since", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        clipboard().setPrimaryClip(ClipData.newPlainText("", "code 1234"));
        // Now the text matches, so the clip is removed and hasPrimaryClip turns false.
        assertEquals("success true", call("titai/secure", "clearClipboardIfMatches", "expected", "code 1234"));
        assertFalse(clipboard().hasPrimaryClip());
    }

    @Test
    public void otherMethodsAreNotImplementedOnEveryChannel() {
        launch();
        // The same unknown method goes to all three channels: ActivityCallHandler's last branch
        // answers titai/secure, and MainActivity's static handlers answer the other two.
        assertEquals("notImplemented", call("titai/nearby_fgs", "pause"));
        assertEquals("notImplemented", call("titai/call", "pause"));
        assertEquals("notImplemented", call("titai/secure", "pause"));
    }

    @Test
    public void launchMakesTheWindowSecure() {
        MainActivity activity = launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void endCallIsSentOnceFromTheLaunchAndAtOnceFromANewIntent() {
        MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("end_call", true));
        // The launch extra end_call=true gives exactly one endCall on titai/call, and the extra is
        // gone from the activity's intent afterwards.
        assertEquals(List.of("titai/call endCall"), messenger().sentToDart);
        assertFalse(activity.getIntent().hasExtra("end_call"));
        Intent intent = new Intent(app, MainActivity.class).putExtra("end_call", true);
        // newIntent passes this very intent object to the activity, so the checks below see a
        // second endCall sent at once and the extra removed from this object.
        controller.newIntent(intent);
        assertEquals(List.of("titai/call endCall", "titai/call endCall"), messenger().sentToDart);
        assertFalse(intent.hasExtra("end_call"));
    }

    @Test
    public void aCallPayloadShowsTheActivityOverTheLockScreenUntilItStops() {
        MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("payload", "call:7"));
        // The payload call:7 sets show-when-locked and turn-screen-on at launch. Stopping clears
        // both, and a later intent with call:8 sets show-when-locked again.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        controller.pause().stop();
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("payload", "call:8"));
        assertTrue(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void removingTheTaskStopsTheNearbyServiceButNotTheCallService() {
        launch();
        call("titai/nearby_fgs", "start");
        var nearby = runStartedService(NearbyForegroundService.class);
        call("titai/call", "start");
        var call = runStartedService(CallForegroundService.class);
        // Robolectric never calls onTaskRemoved, so the test calls it on both instances as Android
        // would when the task is swiped away. Only the nearby service then stops itself and leaves
        // the foreground.
        nearby.get().onTaskRemoved(new Intent(app, MainActivity.class));
        call.get().onTaskRemoved(new Intent(app, MainActivity.class));
        assertTrue(shadowOf(nearby.get()).isStoppedBySelf());
        assertTrue(shadowOf(nearby.get()).isForegroundStopped());
        assertFalse(shadowOf(call.get()).isStoppedBySelf());
        assertFalse(shadowOf(call.get()).isForegroundStopped());
    }

    @Test
    public void missingEmptyOrBlankTitleAndTextGiveEachServiceItsDefault() {
        launch();
        call("titai/nearby_fgs", "start");
        // Each start and runStartedService makes a new instance, so every assertion here reads a
        // fresh notification.
        assertEquals("شات قريب / شغال", title(foreground(runStartedService(NearbyForegroundService.class), 4202)));
        // An empty title and a text of spaces fall back to the same defaults as absent ones.
        call("titai/nearby_fgs", "start", "title", "", "text", "  ");
        assertEquals("شات قريب / شغال", title(foreground(runStartedService(NearbyForegroundService.class), 4202)));
        call("titai/call", "start");
        assertEquals("مكالمة جارية / المكالمة شغالة في الخلفية", title(foreground(runStartedService(CallForegroundService.class), 4201)));
        // The call service has its own defaults, which also cover a blank title and an empty text.
        call("titai/call", "start", "title", " ", "text", "");
        assertEquals("مكالمة جارية / المكالمة شغالة في الخلفية", title(foreground(runStartedService(CallForegroundService.class), 4201)));
    }

    @Test
    public void aTitleThatIsNoTextRepliesStartFailed() {
        launch();
        // An Integer title makes both channels reply error start_failed. Neither recorded a
        // service start, so the check comes before the start request.
        assertEquals("error start_failed", call("titai/nearby_fgs", "start", "title", 5));
        assertEquals("error start_failed", call("titai/call", "start", "title", 5));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theEndActionCarriesEndCallInAPendingIntentOfItsOwn() {
        launch();
        call("titai/call", "start");
        Notification notification = foreground(runStartedService(CallForegroundService.class), 4201);
        // The action and the notification body use different PendingIntents, so only the action's
        // intent carries end_call=true.
        assertNotEquals(notification.contentIntent, notification.actions[0].actionIntent);
        assertTrue(shadowOf(notification.actions[0].actionIntent).getSavedIntent().getBooleanExtra("end_call", false));
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("end_call"));
    }

    @Test
    public void notificationsAreAskedForOnlyWhenNotGranted() {
        MainActivity activity = launch();
        // With POST_NOTIFICATIONS granted before the start, the start still replies true but no
        // permission request is recorded.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals("success true", call("titai/call", "start"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
