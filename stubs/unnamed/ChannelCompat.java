// Stand-in for the API-26 guard the compiler made before a notification channel is built; the
// runtime here has notification channels, so there is nothing to do.
package unnamed;

public final class ChannelCompat {
    public static void prepare() {
    }
}
