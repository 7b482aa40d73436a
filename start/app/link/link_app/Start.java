// The start: launches MainActivity under Robolectric, which stands in for Android here, with the
// launch extras given as arguments, then reads the Dart side's calls and the device's events from
// stdin, one a line, until its end. After the launch and after each line it prints what Android
// and the Dart side were asked to do.
package app.link.link_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import unnamed.ChannelResult;
import unnamed.EngineMessenger;

/**
 * run is the only test and holds the whole session: the launch and every stdin line go through the
 * same activity, engine and services. The fields below carry state from one report to the next.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    /** Runs the start through JUnit, which Robolectric needs; the arguments are the launch extras. */
    public static void main(String[] args) {
        // JUnitCore builds the class itself and takes no arguments for it, so the extras travel in
        // a system property. They are joined by newlines and split again in run, so an argument
        // holding a newline becomes two words.
        System.setProperty("start.extras", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits 1 only when run fails as a whole, for example when a launch extra is not
        // name=value. A line that throws inside the loop is printed as failed and the loop goes
        // on.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * One reply object serves every call from stdin. It prints at once because the messenger runs
     * the handler before call returns, and unlike the test it also prints an error's message.
     */
    private static final ChannelResult PRINT_REPLY = new ChannelResult() {
        @Override
        public void success(Object result) {
            System.out.println("success " + result);
        }

        @Override
        public void error(String code, String message, Object details) {
            System.out.println("error " + code + " " + message);
        }

        @Override
        public void notImplemented() {
            System.out.println("notImplemented");
        }
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /** The running services by class name, each run by Robolectric as Android would. */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EngineMessenger messenger;
    /**
     * Shared by all services, so successive startCommand calls get 1, 2, 3 and so on, whichever
     * service they go to.
     */
    private int startId;
    /**
     * How many entries of messenger.sentToDart have already been printed.
     */
    private int sentToDart;
    /**
     * The last window state and clipboard text printed, so report prints only changes. window
     * starts null, so the first report always prints it; clipboardText starts null, so an empty
     * clipboard at launch prints nothing.
     */
    private String window;
    private String clipboardText;

    @Test
    public void run() throws Exception {
        // Without main the property is absent. The empty case is kept apart because splitting ""
        // gives one empty word, which arguments would reject as not name=value.
        String extras = System.getProperty("start.extras", "");
        Intent launch = new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN);
        putExtras(launch, arguments(extras.isEmpty() ? new String[0] : extras.split("\n"), 0));
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        messenger = activity.flutterFragment.delegate.engine.executor.messenger;
        // The first report shows what the activity asked for while being set up.
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // A line that throws skips its own report, so whatever it did before throwing shows in the
        // next line's report.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                handle(line.trim());
                report();
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
    }

    private void handle(String line) throws Exception {
        // Splits on runs of spaces, so no value may hold a space; only copy reads the raw line
        // instead.
        String[] words = line.split(" +");
        if (line.isEmpty()) {
            return;
        }
        if (words[0].equals("intent")) {
            controller.newIntent(putExtras(new Intent(app, MainActivity.class), arguments(words, 1)));
        } else if (words[0].equals("copy")) {
            // words[0] is exactly copy, so substring(4) drops it: "copy code 1234" puts "code
            // 1234" on the clipboard, and a bare copy puts empty text.
            String text = line.substring(4).trim();
            app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
        } else if (line.equals("lock") || line.equals("unlock")) {
            // Matches only a whole line; "lock now" falls through to the Dart-call branch, reaches
            // no handler and prints notImplemented.
            shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(line.equals("lock"));
        } else if (line.equals("tap end")) {
            // Sends the first action of the call service's last foreground notification, as a tap
            // would. With no call service running, services.get gives null and the line prints as
            // failed.
            shadowOf(services.get(CallForegroundService.class.getName()).get()).getLastForegroundNotification().actions[0].actionIntent.send();
        } else if (line.equals("stop")) {
            // Pauses and stops the activity without destroying it, so a later intent still reaches
            // the same instance.
            controller.pause().stop();
        } else if (line.equals("swipe")) {
            for (ServiceController<? extends Service> service : services.values()) {
                // A service that stops itself in answer is picked up by the isStoppedBySelf pass
                // of the next report.
                service.get().onTaskRemoved(new Intent(app, MainActivity.class));
            }
        } else if (words.length >= 2) {
            // Any other line of two or more words is a Dart call: "titai/call start title=Ali"
            // calls start on titai/call with {title=Ali}. PRINT_REPLY prints the reply before the
            // report.
            messenger.call(words[0], words[1], arguments(words, 2), PRINT_REPLY);
        } else {
            System.out.println("unknown line: " + line);
        }
    }

    /** Prints what was asked of Android and the Dart side since the last report. */
    private void report() throws Exception {
        ShadowApplication android = shadowOf(app);
        // Stops are taken before starts, so a service with both a stop and a start recorded is
        // destroyed first and then built afresh for the start.
        for (Intent intent = android.getNextStoppedService(); intent != null; intent = android.getNextStoppedService()) {
            destroy(intent.getComponent().getClassName(), "stopped");
        }
        for (Intent intent = android.getNextStartedService(); intent != null; intent = android.getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            System.out.println("service started: " + simpleName(name));
            var service = services.get(name);
            // A service already running is not built again. It only gets another startCommand with
            // the new intent, so onCreate runs once per instance.
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            if (notification != null) {
                StringBuilder actions = new StringBuilder();
                // A notification with no actions has a null actions array and prints with no
                // action part.
                for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                    actions.append(", action ").append(action.title);
                }
                System.out.println("  foreground notification " + shadowOf(service.get()).getLastForegroundNotificationId()
                        + " on " + notification.getChannelId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
            }
        }
        // Walks a copy of the names because destroy removes entries while the loop runs.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name, "stopped itself");
            }
        }
        for (Intent intent = android.getNextStartedActivity(); intent != null; intent = android.getNextStartedActivity()) {
            // Android asks for permissions through an activity of its own.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                String[] permissions = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                System.out.println("permission requested: " + String.join(", ", permissions));
                continue;
            }
            // Prints the component's simple name, or the action for an implicit intent, then the
            // flags in hex and any extras. openLocation prints
            // android.settings.LOCATION_SOURCE_SETTINGS flags 0x10000000.
            System.out.println("activity started: " + (intent.getComponent() != null ? simpleName(intent.getComponent().getClassName()) : intent.getAction())
                    + " flags 0x" + Integer.toHexString(intent.getFlags()) + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            // The intent, for instance one that a notification's PendingIntent fired, is handed on
            // through newIntent. Anything the activity then sends to the Dart side shows in this
            // same report, since that loop runs next.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                // The activity is single-top and on top, so Android hands it the intent.
                controller.newIntent(intent);
            }
        }
        // Prints only the entries added since the last report and moves sentToDart past them.
        for (; sentToDart < messenger.sentToDart.size(); sentToDart++) {
            System.out.println("sent to the Dart side: " + messenger.sentToDart.get(sentToDart));
        }
        // The window line is built from the FLAG_SECURE bit and Robolectric's show-when-locked and
        // turn-screen-on records.
        boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        String state = (secure ? "FLAG_SECURE" : "not secure")
                + (shadowOf(activity).getShowWhenLocked() ? ", shown over the lock screen" : ", not over the lock screen")
                + (shadowOf(activity).getTurnScreenOn() ? ", turns the screen on" : "");
        if (!state.equals(window)) {
            window = state;
            System.out.println("window: " + state);
        }
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        // No clip, or a clip with no items, counts as empty; String.valueOf turns a null item text
        // into "null".
        String text = clip == null || clip.getItemCount() == 0 ? null : String.valueOf(clip.getItemAt(0).getText());
        if (!Objects.equals(text, clipboardText)) {
            clipboardText = text;
            System.out.println("clipboard: " + (text == null ? "empty" : text));
        }
    }

    /**
     * Removes the service before destroying it, so report no longer walks it. A stop for a service
     * never run here still prints, with nothing to destroy.
     */
    private void destroy(String name, String how) {
        var service = services.remove(name);
        System.out.println("service " + how + ": " + simpleName(name));
        if (service != null) {
            service.destroy();
        }
    }

    private static String simpleName(String className) {
        // lastIndexOf gives -1 for a name with no dot, so the whole name is kept.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /** Reads name=value words; a value is a whole number or true/false where it reads as one, else text. */
    private static Map<String, Object> arguments(String[] words, int from) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int i = from; i < words.length; i++) {
            // Splits at the first '=', so "a=b=c" gives name a and value b=c, and "x=" gives empty
            // text.
            int equals = words[i].indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException("not name=value: " + words[i]);
            }
            String value = words[i].substring(equals + 1);
            // At most nine digits always fit an int: "count=0123" gives Integer 123, while
            // "n=1234567890" stays text. Only exact true and false become Booleans, so "True"
            // stays text.
            arguments.put(words[i].substring(0, equals), value.matches("-?\\d{1,9}") ? Integer.valueOf(value)
                    : value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
        }
        return arguments;
    }

    private static Intent putExtras(Intent intent, Map<String, Object> extras) {
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            // Each type goes in as its own extra kind, so end_call=true arrives as a boolean extra
            // that getBooleanExtra reads, and payload=call:7 arrives as a String.
            if (extra.getValue() instanceof Integer) {
                intent.putExtra(extra.getKey(), (Integer) extra.getValue());
            } else if (extra.getValue() instanceof Boolean) {
                intent.putExtra(extra.getKey(), (Boolean) extra.getValue());
            } else {
                intent.putExtra(extra.getKey(), (String) extra.getValue());
            }
        }
        return intent;
    }
}
