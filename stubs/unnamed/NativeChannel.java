// Stand-in for the Flutter embedding's method channel: a named channel on the engine's messenger,
// whose handler answers the Dart side's calls and on which calls are sent to the Dart side (their
// arguments and replies are not kept, as the Dart side is not here).
package unnamed;

public final class NativeChannel {
    public interface Handler {
        void onMethodCall(ChannelCall call, ChannelResult result);
    }

    private final EngineMessenger messenger;
    private final String name;

    public NativeChannel(EngineMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Handler handler) {
        messenger.setHandler(name, handler);
    }

    /**
     * Never calls result, whereas Flutter's invokeMethod passes it the Dart side's reply.
     */
    public void invoke(String method, Object arguments, ChannelResult result) {
        messenger.sendToDart(name, method);
    }
}
