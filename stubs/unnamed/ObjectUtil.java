// Stand-in for the Kotlin runtime's equality helper that the compiled code calls.
package unnamed;

import java.util.Objects;

public final class ObjectUtil {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
