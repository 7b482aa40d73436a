// Stand-in for the API-26 guard the compiler made before a notification builder with a channel is
// made; the runtime here has notification channels, so there is nothing to do.
package unnamed;

public final class BuilderCompat {
    public static void prepare() {
    }
}
