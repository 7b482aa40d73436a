// Stand-in for the plugin registrant that the Flutter tool generates from the Dart side's plugins.
// The Dart side is not here, so no plugin is known and there is nothing to register.
package unnamed;

public final class Plugins {
    public static void register(AppEngine engine) {
    }
}
