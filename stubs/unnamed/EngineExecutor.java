// Stand-in for the Flutter engine's Dart executor, which holds the engine's messenger.
package unnamed;

public final class EngineExecutor {
    public final EngineMessenger messenger = new EngineMessenger();
}
