/*
 * Runs one of several follow-up actions, chosen by the kind passed to the constructor. Target is
 * cast to the type that branch needs. One branch drains a serial queue: it runs one task per pass
 * and posts a fresh copy of itself to the queue's executor while work remains. The default branch
 * runs a session's pending actions in order until the session starts waiting on something.
 */
package app.reminder;

import hu.alvavan.connect.ReminderActivity;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((channel.CallResult) this.target).error("BACKUP_ERROR", null, null);
                return;
            case 1:
                ((ReminderActivity) this.target).stopReminderEffects();
                return;
            case 2:
                {
                    androidx.lifecycle.ProcessLifecycleOwner owner = (androidx.lifecycle.ProcessLifecycleOwner) this.target;
                    androidx.lifecycle.LifecycleRegistry registry = owner.registry;
                    // ON_PAUSE is sent only when no activity is resumed, and pauseSent is set at the
                    // same time. ON_STOP then follows only if none is started either and pauseSent
                    // is set, after which stopSent is set.
                    if (owner.resumedCounter == 0) {
                        owner.pauseSent = true;
                        registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                    }
                    if (owner.startedCounter == 0 && owner.pauseSent) {
                        registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                        owner.stopSent = true;
                    }
                    return;
                }
            case 3:
                {
                    concurrent.SerialQueue serialQueue = (concurrent.SerialQueue) this.target;
                    Executor executor = serialQueue.executor;
                    ConcurrentLinkedQueue queue = serialQueue.queue;
                    AtomicBoolean atomicBool = serialQueue.running;
                    // Runs one queued task at a time and reschedules itself while work remains.
                    if (atomicBool.compareAndSet(false, true)) {
                        try {
                            Runnable next = (Runnable) queue.poll();
                            if (next != null) {
                                next.run();
                            }
                        } finally {
                            // The flag is cleared before the emptiness check, so the rescheduled
                            // copy can take it. A pass that loses compareAndSet does nothing and
                            // leaves the rescheduling to the holder. For example, with two tasks
                            // queued, the first pass runs one, sees one left, and posts a new pass
                            // for it.
                            atomicBool.set(false);
                            if (!queue.isEmpty()) {
                                executor.execute(new DispatchRunnable(3, serialQueue));
                            }
                        }
                    }
                    return;
                }
            case 4:
                ((startup.FontPrefetchTask) this.target).loader.flutterJNI.prefetchDefaultFontManager();
                return;
            case 5:
                ((io.flutter.plugin.platform.j_2) this.target).e(false);
                return;
            default:
                {
                    workers.Session session = (workers.Session) this.target;
                    ArrayList list = session.pendingActions;
                    // The loop stops once an action sets session.waitingOn. Each head is removed
                    // only after it runs, so an action that throws stays at the front of the list.
                    while (!list.isEmpty() && session.waitingOn == null) {
                        ((actions.PendingAction) list.get(0)).runnable.run();
                        list.remove(0);
                    }
                    return;
                }
        }
    }

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
