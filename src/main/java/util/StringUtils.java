/*
 * Text checks shared by the reminder screen.
 */
package util;

public abstract class StringUtils {
    /** True for null, empty or whitespace-only text. */
    public static boolean isNullOrBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
