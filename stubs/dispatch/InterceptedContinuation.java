// Stand-in for kotlinx.coroutines' internal DispatchedContinuation, which no public name reaches:
// the atomic state slot that holds its reusable continuation, or Markers.CLAIMED while another
// thread claims it.
package dispatch;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class InterceptedContinuation {
    public volatile Object state;

    public static final AtomicReferenceFieldUpdater<InterceptedContinuation, Object> stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(
                    InterceptedContinuation.class, Object.class, "state");
}
