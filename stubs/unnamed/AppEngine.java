// Stand-in for the Flutter engine, which runs the Dart side; here it only holds the executor.
package unnamed;

public final class AppEngine {
    public final EngineExecutor executor = new EngineExecutor();
}
