// Stand-in for the Kotlin runtime's blank-text helper that both services call.
package unnamed;

public final class TextUtil {
    public static boolean isBlank(String text) {
        return text.isBlank();
    }
}
