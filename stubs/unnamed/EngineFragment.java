// Stand-in for the Flutter fragment, whose delegate holds the engine and knows whether the host
// handed that engine in.
package unnamed;

public final class EngineFragment {
    public static final class Delegate {
        public final AppEngine engine;
        public final boolean engineFromHost;

        Delegate(AppEngine engine, boolean engineFromHost) {
            this.engine = engine;
            this.engineFromHost = engineFromHost;
        }
    }

    public final Delegate delegate;

    public EngineFragment(AppEngine engine, boolean engineFromHost) {
        this.delegate = new Delegate(engine, engineFromHost);
    }
}
