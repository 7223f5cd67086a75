// Stand-in for androidx.lifecycle:lifecycle-process's ProcessLifecycleOwner (not a served
// package): its started and resumed activity counters, whether pause and stop were sent, and its
// real LifecycleRegistry. DispatchRunnable kind 2 sends ON_PAUSE / ON_STOP by them.
package androidx.lifecycle;

public class ProcessLifecycleOwner implements LifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
