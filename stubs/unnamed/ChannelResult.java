// Stand-in for the Flutter embedding's method channel reply: the one answer to one call.
package unnamed;

public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
