/*
 * Runs one of several unrelated callbacks, chosen by the integer kind fixed at construction. The
 * objects in target and extra are cast to whatever that branch needs. Kinds 0 and 2 forward a
 * value to a result or a typeface listener. Kind 1 reschedules every reminder and then releases a
 * broadcast. Kinds 3 and 4 start a worker task and later return the worker to its pool. Any other
 * kind runs an action and then updates the dispatcher's running count under its lock.
 */
package app.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.HashSet;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run; target and extra must match the types that branch casts to, or
     * run throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object extra;

    public ActionRunnable(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((channel.CallResult) this.target).success(extra);
                return;
            case 1:
                {
                    Context context = (Context) this.target;
                    BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.extra;
                    try {
                        ReminderScheduler.INSTANCE.rescheduleAll(context);
                    } finally {
                        // Finishing in finally releases the broadcast's pending result even when
                        // rescheduling throws, so the receiver is never left open.
                        pendingResult.finish();
                    }
                    return;
                }
            case 2:
                ((fonts.TypefaceListener) this.target).onTypefaceLoaded((Typeface) this.extra);
                return;
            case 3:
                {
                    workers.Worker worker = (workers.Worker) this.target;
                    workers.WorkerTask task = (workers.WorkerTask) this.extra;
                    // The action runs first; if it throws, currentTask is not set and
                    // onTaskStarted does not run.
                    task.action.run();
                    worker.currentTask = task;
                    worker.onTaskStarted.run();
                    return;
                }
            case 4:
                {
                    workers.WorkerPool pool = (workers.WorkerPool) this.target;
                    workers.Worker worker = (workers.Worker) this.extra;
                    // The pool lock covers the whole move between the busy and idle sets and the
                    // reassignment, so no other thread sees the worker in both sets; a closed pool
                    // is left untouched.
                    synchronized (pool) {
                        if (!pool.closed) {
                            // The idle set is copied before this worker joins it. The loop below
                            // then re-offers work only to workers that were already idle, and this
                            // worker is assigned on its own first.
                            HashSet snapshot = new HashSet<>(pool.idleWorkers);
                            pool.busyWorkers.remove(worker);
                            pool.idleWorkers.add(worker);
                            workers.WorkerTask task = worker.currentTask;
                            channel.Binding binding;
                            // Forget the task's key unless its session asks to keep it.
                            if (task == null || (binding = task.binding) == null
                                    || !((workers.Session) binding.owner).isRetained()) {
                                workers.WorkerTask current = worker.currentTask;
                                Integer noKey = null;
                                // The key is removed only when the current task has a non-null
                                // key; with no task, or a null key, tasksByKey is unchanged.
                                if ((current != null ? current.getKey() : null) != null) {
                                    HashMap tasksByKey = pool.tasksByKey;
                                    workers.WorkerTask latest = worker.currentTask;
                                    tasksByKey.remove(latest != null ? latest.getKey() : noKey);
                                }
                            }
                            pool.assign(worker);
                            for (workers.Worker idle : (HashSet<workers.Worker>) snapshot) {
                                pool.assign(idle);
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    Runnable action = (Runnable) this.target;
                    workers.Session session = (workers.Session) this.extra;
                    try {
                        action.run();
                    } finally {
                        // The count drops and onFinished runs even when the action throws, always
                        // while holding Dispatcher.LOCK.
                        synchronized (workers.Dispatcher.LOCK) {
                            workers.Dispatcher.runningCount--;
                            workers.Dispatcher.onFinished(session);
                        }
                    }
                    return;
                }
        }
    }
}
