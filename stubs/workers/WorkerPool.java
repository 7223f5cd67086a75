// Stand-in for a plugin's worker pool (library internal): idle and busy workers, the started tasks
// by key, and the tasks waiting for a worker. assign starts the next waiting task on an idle
// worker; ActionRunnable kind 4 hands a worker back. Callers hold the pool's lock.
package workers;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

import app.reminder.ActionRunnable;

public class WorkerPool {
    public boolean closed;
    public final HashSet<Worker> idleWorkers = new HashSet<>();
    public final HashSet<Worker> busyWorkers = new HashSet<>();
    public final HashMap<Integer, WorkerTask> tasksByKey = new HashMap<>();
    public final ArrayDeque<WorkerTask> waitingTasks = new ArrayDeque<>();

    /**
     * Gives worker the next waiting task when the pool is open and the worker idle: the worker
     * turns busy, a keyed task is filed under its key, and ActionRunnable kind 3 starts it.
     * Otherwise nothing changes.
     */
    public synchronized void assign(Worker worker) {
        if (closed || waitingTasks.isEmpty() || !idleWorkers.contains(worker)) {
            return;
        }
        WorkerTask task = waitingTasks.poll();
        idleWorkers.remove(worker);
        busyWorkers.add(worker);
        if (task.getKey() != null) {
            tasksByKey.put(task.getKey(), task);
        }
        new ActionRunnable(3, worker, task).run();
    }
}
