// Stand-in for androidx.lifecycle:lifecycle-process's ProcessLifecycleOwner (not a served
// package): a started and b resumed activity counters, c pause sent, d stop sent, f its real
// LifecycleRegistry. DispatchRunnable kind 2 sends ON_PAUSE / ON_STOP by them.
package androidx.lifecycle;

public class ProcessLifecycleOwner implements LifecycleOwner {
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final LifecycleRegistry f = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return f;
    }
}
