/*
 * Failure helpers behind the app's require and checkNotNull style checks. Both always throw, so a
 * caller's code after them is never reached.
 */
package util;

public abstract class Preconditions {
    /** A broken argument rule, such as a size or format bound. */
    public static void failRequirement(String message) {
        throw new IllegalArgumentException(message);
    }

    /** A value that should have been there, such as a stream a resolver did not open. */
    public static void failNotNull(String message) {
        throw new IllegalStateException(message);
    }
}
