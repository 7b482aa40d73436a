/*
 * Routes a method call from one of MainActivity's channels by the handler's index. Indexes 1 and 2
 * hand the call and its reply to MainActivity's static handlers. Any other index serves only
 * clearClipboardIfMatches and answers notImplemented to every other method.
 */
package unnamed;

import app.link.link_app.MainActivity;

/**
 * Joins MainActivity's channels to its handlers: index 0 is titai/secure, 1 titai/nearby_fgs and
 * 2 titai/call.
 */
public final class ActivityCallHandler implements NativeChannel.Handler {
    private final MainActivity activity;
    private final int index;

    public ActivityCallHandler(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) {
        if (index == 1) {
            MainActivity.onNearbyMethodCall(activity, call, result);
        } else if (index == 2) {
            MainActivity.onCallMethodCall(activity, call, result);
        } else if (call.method.equals("clearClipboardIfMatches")) {
            activity.clearClipboardIfMatches((String) call.argument("expected"));
            // Replies true whether or not the clipboard held the expected text.
            result.success(Boolean.TRUE);
        } else {
            result.notImplemented();
        }
    }
}
