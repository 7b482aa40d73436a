/*
 * Hosts the Flutter UI and links it to native features through three method channels:
 * "titai/secure", "titai/nearby_fgs" and "titai/call". The static handlers start and stop the two
 * foreground services, open system settings and report whether the keyguard is locked. An
 * "end_call" extra from the call notification reaches Dart as an "endCall" invocation. It goes
 * straight away through onNewIntent when the activity is already running, or is held in
 * pendingEndCall until configureFlutterEngine has made the call channel. A "call:" payload lets
 * the activity show over the lock screen until onStop turns that off.
 */
package app.link.link_app;

import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

import unnamed.ActivityCallHandler;
import unnamed.AppEngine;
import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.EngineExecutor;
import unnamed.EngineFragment;
import unnamed.EngineMessenger;
import unnamed.FragmentHostActivity;
import unnamed.NativeChannel;
import unnamed.Plugins;

public final class MainActivity extends FragmentHostActivity {
    public static final int NO_FLAG = 0;
    /**
     * Set only in configureFlutterEngine; until then it is null and onNewIntent cannot forward an
     * end request.
     */
    public NativeChannel callChannel;
    /**
     * Set in onCreate when the launch intent asks to end the call before the channel exists, and
     * cleared once the request is sent.
     */
    public boolean pendingEndCall;

    /**
     * Handles the "titai/nearby_fgs" channel: "start" and "stop" control NearbyForegroundService,
     * "openLocation" and "openBluetooth" open the matching settings screen, and any other method
     * gets notImplemented.
     */
    public static final void onNearbyMethodCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        String method = call.method;
        if (method.equals("start")) {
            try {
                Intent intent = new Intent(activity, NearbyForegroundService.class);
                // A missing argument puts a null extra, which the service treats the same as
                // absent and replaces with its default text.
                intent.putExtra("title", (String) call.argument("title"));
                intent.putExtra("text", (String) call.argument("text"));
                if (Build.VERSION.SDK_INT >= 26) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
                result.success(Boolean.TRUE);
            } catch (Exception e) {
                result.error("start_failed", e.getMessage(), null);
            }
            return;
        }
        if (method.equals("stop")) {
            try {
                activity.stopService(new Intent(activity, NearbyForegroundService.class));
                result.success(Boolean.TRUE);
            } catch (Exception e) {
                result.error("stop_failed", e.getMessage(), null);
            }
            return;
        }
        // From here on the method is one of the two settings actions, so the ternary below needs
        // to test only "openLocation".
        if (!method.equals("openLocation") && !method.equals("openBluetooth")) {
            result.notImplemented();
            return;
        }
        try {
            String action = method.equals("openLocation") ? "android.settings.LOCATION_SOURCE_SETTINGS"
                    : "android.settings.BLUETOOTH_SETTINGS";
            Intent intent = new Intent(action);
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            result.success(Boolean.TRUE);
        } catch (Exception e) {
            result.error("open_failed", e.getMessage(), null);
        }
    }

    /**
     * Handles the "titai/call" channel: "start" and "stop" control CallForegroundService, "locked"
     * returns whether the keyguard is locked, and any other method gets notImplemented.
     */
    public static final void onCallMethodCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        String method = call.method;
        if (!method.equals("start")) {
            if (method.equals("locked")) {
                Object systemService = activity.getSystemService("keyguard");
                result.success(((KeyguardManager) systemService).isKeyguardLocked());
                return;
            }
            if (method.equals("stop")) {
                try {
                    activity.stopService(new Intent(activity, CallForegroundService.class));
                    result.success(Boolean.TRUE);
                } catch (Exception e) {
                    result.error("stop_failed", e.getMessage(), null);
                }
                return;
            }
            result.notImplemented();
            return;
        }
        try {
            Intent intent = new Intent(activity, CallForegroundService.class);
            intent.putExtra("title", (String) call.argument("title"));
            intent.putExtra("text", (String) call.argument("text"));
            if (Build.VERSION.SDK_INT >= 26) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
            // On API 33 and above the notification permission is requested after the service is
            // started; the request does not block, so "start" reports success whatever the user
            // chooses.
            if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) {
                try {
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4210);
                } catch (Exception ignored) {
                }
            }
            result.success(Boolean.TRUE);
        } catch (Exception e) {
            result.error("start_failed", e.getMessage(), null);
        }
    }

    /**
     * Clears the clipboard only when its first item's text equals expected, so text copied later
     * by the user or another app is left alone. areEqual is null-safe: a null expected matches a
     * clipboard with no clip or no text, and in that case the clipboard is cleared too.
     */
    public final void clearClipboardIfMatches(String expected) {
        try {
            Object systemService = getSystemService("clipboard");
            ClipboardManager clipboardManager = (ClipboardManager) systemService;
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            String current = null;
            if (primaryClip != null) {
                ClipData.Item itemAt = primaryClip.getItemAt(0);
                if (itemAt != null) {
                    CharSequence text = itemAt.getText();
                    if (text != null) {
                        current = text.toString();
                    }
                }
            }
            if (Intrinsics.areEqual(current, expected)) {
                // clearPrimaryClip exists from API 28; older releases overwrite the clip with
                // empty plain text instead.
                if (Build.VERSION.SDK_INT >= 28) {
                    clipboardManager.clearPrimaryClip();
                } else {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * From API 27 the activity methods are used; older releases use the equivalent window flags.
     * Both paths set show-when-locked and turn-screen-on together.
     */
    public final void setShowOverLockScreen(boolean show) {
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(show);
                setTurnScreenOn(show);
                return;
            }
            if (show) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void configureFlutterEngine(AppEngine engine) {
        EngineExecutor executor = engine.executor;
        EngineFragment fragment = flutterFragment;
        if (fragment == null) {
            fragment = (EngineFragment) fragmentManager().findByTag("flutter_fragment");
        }
        // Plugins are registered unless a Flutter fragment exists and its delegate's
        // engineFromHost is true.
        if (fragment == null || !fragment.delegate.engineFromHost) {
            Plugins.register(engine);
        }
        EngineMessenger messenger = executor.messenger;
        NativeChannel secureChannel = new NativeChannel(messenger, "titai/secure");
        // Each channel gets its own ActivityCallHandler, and the integer tells them apart: 0 for
        // secure, 1 for nearby, 2 for call.
        secureChannel.setHandler(new ActivityCallHandler(this, 0));
        NativeChannel nearbyChannel = new NativeChannel(messenger, "titai/nearby_fgs");
        nearbyChannel.setHandler(new ActivityCallHandler(this, 1));
        NativeChannel channel = new NativeChannel(messenger, "titai/call");
        // The field is assigned before the pending request is sent so that onNewIntent can also
        // use the channel from now on.
        this.callChannel = channel;
        // Delivers an end request from the launch intent that arrived before the channel existed;
        // clearing the flag first keeps it from being sent twice.
        if (this.pendingEndCall) {
            this.pendingEndCall = false;
            channel.invoke("endCall", null, null);
        }
        NativeChannel currentCallChannel = this.callChannel;
        if (currentCallChannel != null) {
            currentCallChannel.setHandler(new ActivityCallHandler(this, 2));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // FLAG_SECURE is added before super.onCreate so the window is protected from its first
        // frame, which blocks screenshots and recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Intent intent = getIntent();
        String payload;
        if (intent != null) {
            payload = intent.getStringExtra("payload");
        } else {
            payload = null;
        }
        // Only payloads that start with "call:" let the activity show over the lock screen; any
        // other payload leaves the lock screen as it is.
        if (payload != null && payload.startsWith("call:")) {
            setShowOverLockScreen(true);
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null && launchIntent.getBooleanExtra("end_call", false)) {
            Intent currentIntent = getIntent();
            if (currentIntent != null) {
                // Removing the extra keeps getIntent from replaying the end request, for example
                // when the activity is recreated.
                currentIntent.removeExtra("end_call");
            }
            this.pendingEndCall = true;
        }
        super.onCreate(bundle);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String payload = intent.getStringExtra("payload");
        if (payload != null && payload.startsWith("call:")) {
            setShowOverLockScreen(true);
        }
        if (intent.getBooleanExtra("end_call", false)) {
            intent.removeExtra("end_call");
            NativeChannel channel = this.callChannel;
            if (channel != null) {
                channel.invoke("endCall", null, null);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Showing over the lock screen ends once the activity is no longer visible, so it needs a
        // new "call:" intent to come back.
        setShowOverLockScreen(false);
    }
}
