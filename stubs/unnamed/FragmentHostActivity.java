// Stand-in for the Flutter fragment activity: on create it makes the Flutter fragment with an
// engine of its own, registers it under "flutter_fragment" and lets the subclass configure the
// engine.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FragmentHostActivity extends Activity {
    public static final class Fragments {
        private final Map<String, Object> byTag = new HashMap<>();

        public Object findByTag(String tag) {
            return byTag.get(tag);
        }
    }

    public EngineFragment flutterFragment;
    private final Fragments fragments = new Fragments();

    public Fragments fragmentManager() {
        return fragments;
    }

    /**
     * Empty here, whereas Flutter's FlutterFragmentActivity registers the generated plugins in it.
     */
    public void configureFlutterEngine(AppEngine engine) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EngineFragment fragment = new EngineFragment(new AppEngine(), false);
        fragments.byTag.put("flutter_fragment", fragment);
        configureFlutterEngine(fragment.delegate.engine);
        flutterFragment = fragment;
    }
}
