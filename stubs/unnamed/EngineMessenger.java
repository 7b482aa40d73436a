// Stand-in for the Flutter engine's messenger: it carries the Dart side's calls to the channels'
// handlers and keeps what the channels send to the Dart side, which is not here.
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EngineMessenger {
    private final Map<String, NativeChannel.Handler> handlers = new HashMap<>();
    /** What the channels sent to the Dart side, as "channel method", oldest first. */
    public final List<String> sentToDart = new ArrayList<>();

    void setHandler(String channel, NativeChannel.Handler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, String method) {
        sentToDart.add(channel + " " + method);
    }

    /** The Dart side's call on a channel; a channel with no handler answers notImplemented. */
    public void call(String channel, String method, Map<String, Object> arguments, ChannelResult result) {
        NativeChannel.Handler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs the handler at once, on the caller's thread; Flutter delivers the call as a
            // message and returns its reply asynchronously.
            handler.onMethodCall(new ChannelCall(method, arguments), result);
        }
    }
}
