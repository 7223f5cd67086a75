// Stand-in for a plugin's action dispatcher (library internal): the lock and the number of
// actions running. When an action of a session has finished, onFinished goes on with that
// session's pending actions.
package workers;

import app.reminder.DispatchRunnable;

public final class Dispatcher {
    public static final Object LOCK = new Object();
    public static int runningCount;

    private Dispatcher() {
    }

    /**
     * Runs the session's pending actions (DispatchRunnable's default kind) until it waits on
     * something. Called under LOCK.
     */
    public static void onFinished(Session session) {
        new DispatchRunnable(6, session).run();
    }
}
