// Stand-in for a plugin's background worker (library internal): the task it runs now and the
// callback ActionRunnable kind 3 calls once that task's action has started.
package workers;

public class Worker {
    public WorkerTask currentTask;
    public final Runnable onTaskStarted;

    public Worker(Runnable onTaskStarted) {
        this.onTaskStarted = onTaskStarted;
    }
}
