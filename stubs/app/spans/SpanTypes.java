// Stand-in for the Flutter engine's string attribute types (spell-out, locale) and the switch map
// compiled against them: ordinal gives 0 for a spell-out (verbatim) range, 1 for a locale range.
package app.spans;

public final class SpanTypes {
    public enum Type {
        SPELLOUT,
        LOCALE
    }

    private SpanTypes() {
    }

    public static int ordinal(Type type) {
        return type.ordinal();
    }
}
