// Stand-in for kotlinx.coroutines' internal REUSABLE_CLAIMED symbol: the marker an intercepted
// continuation's state holds while a thread claims it (compared by identity).
package dispatch;

public final class Markers {
    public static final Object CLAIMED = new Object();

    private Markers() {
    }
}
