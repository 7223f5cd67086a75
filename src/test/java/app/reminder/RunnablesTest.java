/*
 * Tests the runnables that carry work between threads and objects by calling run directly and
 * checking side effects. Each numbered kind of DispatchRunnable and ActionRunnable gets its own
 * scenario: a serial queue, a session's pending actions, process lifecycle steps, worker and pool
 * handoffs and the running count. Steps record their order in log; the last test shows a broadcast
 * finishing WebViewActivity.
 */
package app.reminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import concurrent.SerialQueue;
import io.flutter.plugins.urllauncher.WebViewActivity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import workers.*;

@RunWith(RobolectricTestRunner.class)
public class RunnablesTest {
    /**
     * JUnit makes a new instance per test, so each test starts with an empty log.
     */
    private final List<String> log = new ArrayList<>();

    private Runnable note(String s) {
        return () -> log.add(s);
    }

    // Library unit 4: key event replies report handled
    @Test
    public void keyResult() throws Exception {
        // The inner handler logs each boolean it gets; the outer one passes key replies through to
        // it.
        NativeCallHandler handler = new NativeCallHandler(new NativeCallHandler((input.KeyEventCallback) h -> log.add("" + h)));
        handler.onKeyResult(new JSONObject("{\"handled\":true}"));
        handler.onKeyResult(null);
        handler.onKeyResult(new JSONObject("{\"other\":true}"));
        // Only a reply with handled set to true reports true; a null reply or one without that key
        // reports false.
        assertEquals(List.of("true", "false", "false"), log);
    }

    // Library unit 5: DispatchRunnable's queue, session and lifecycle kinds
    @Test
    public void dispatchRunnable() {
        List<Runnable> posted = new ArrayList<>();
        // The queue posts its continuation into posted, so the test decides when the next step
        // runs.
        SerialQueue queue = new SerialQueue(posted::add);
        queue.queue.add(note("a"));
        queue.queue.add(note("b"));
        queue.running.set(true);
        new DispatchRunnable(3, queue).run();
        // While running is set, kind 3 neither runs nor posts anything.
        assertTrue(log.isEmpty() && posted.isEmpty());
        queue.running.set(false);
        new DispatchRunnable(3, queue).run();
        assertEquals(List.of("a"), log);
        assertEquals(1, posted.size());
        // The first run takes "a" and posts one continuation; running that takes "b", empties the
        // queue, posts nothing more and clears running.
        posted.remove(0).run();
        assertEquals(List.of("a", "b"), log);
        assertTrue(posted.isEmpty() && !queue.running.get());

        Session session = new Session();
        session.pendingActions.add(new actions.PendingAction(note("1")));
        session.pendingActions.add(new actions.PendingAction(() -> session.waitingOn = "x"));
        session.pendingActions.add(new actions.PendingAction(note("3")));
        new DispatchRunnable(6, session).run();
        assertEquals(List.of("a", "b", "1"), log);
        // Kind 6 runs pending actions in order and stops after the one that sets waitingOn, so "3"
        // is left queued.
        assertEquals(1, session.pendingActions.size());

        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        owner.registry.setCurrentState(Lifecycle.State.RESUMED);
        owner.resumedCounter = 1;
        owner.pauseSent = false;
        new DispatchRunnable(2, owner).run();
        // A resumed count of 1 keeps the state RESUMED; at 0 with one started it drops to STARTED
        // and sends the pause but not the stop.
        assertEquals(Lifecycle.State.RESUMED, owner.registry.getCurrentState());
        owner.resumedCounter = 0;
        owner.startedCounter = 1;
        owner.stopSent = false;
        new DispatchRunnable(2, owner).run();
        assertEquals(Lifecycle.State.STARTED, owner.registry.getCurrentState());
        assertTrue(owner.pauseSent && !owner.stopSent);
        owner.startedCounter = 0;
        new DispatchRunnable(2, owner).run();
        // With both counts at 0 it moves on to CREATED and sends the stop.
        assertEquals(Lifecycle.State.CREATED, owner.registry.getCurrentState());
        assertTrue(owner.stopSent);
    }

    // Library unit 5: ActionRunnable starts worker tasks, returns workers, finishes actions
    @Test
    public void actionRunnable() {
        Worker worker = new Worker(note("started"));
        WorkerTask first = new WorkerTask(7, note("first"), new channel.Binding(new Session()));
        new ActionRunnable(3, worker, first).run();
        // Kind 3 runs the task's runnable first, then the worker's start runnable, and records the
        // task as the worker's current one.
        assertEquals(List.of("first", "started"), log);
        assertSame(first, worker.currentTask);

        WorkerPool pool = new WorkerPool();
        pool.busyWorkers.add(worker);
        pool.tasksByKey.put(7, first);
        WorkerTask next = new WorkerTask(8, note("next"), null);
        pool.waitingTasks.add(next);
        new ActionRunnable(4, pool, worker).run();
        assertSame(next, worker.currentTask);
        assertFalse(pool.tasksByKey.containsKey(7));
        assertSame(next, pool.tasksByKey.get(8));
        // Kind 4 drops the finished task's key 7, hands the waiting task to the same worker under
        // key 8 and keeps it busy.
        assertTrue(pool.busyWorkers.contains(worker) && pool.idleWorkers.isEmpty());

        Session kept = new Session();
        kept.retained = true;
        worker.currentTask = new WorkerTask(8, note("kept"), new channel.Binding(kept));
        new ActionRunnable(4, pool, worker).run();
        assertTrue(pool.tasksByKey.containsKey(8));
        // A task whose session is retained keeps its key; with nothing waiting, the worker moves
        // to the idle list.
        assertTrue(pool.idleWorkers.contains(worker) && pool.busyWorkers.isEmpty());

        Dispatcher.runningCount = 1;
        Session session = new Session();
        session.pendingActions.add(new actions.PendingAction(note("pending")));
        new ActionRunnable(9, note("action"), session).run();
        assertEquals("action", log.get(log.size() - 2));
        assertEquals("pending", log.get(log.size() - 1));
        // Kind 9 runs the action, then the session's pending actions, and lowers runningCount from
        // 1 to 0.
        assertEquals(0, Dispatcher.runningCount);
        Runnable fails = () -> {
            throw new IllegalStateException();
        };
        assertThrows(IllegalStateException.class, () -> new ActionRunnable(9, fails, session).run());
        // The count is lowered even when the action throws, reaching -1, and the exception still
        // reaches the caller.
        assertEquals(-1, Dispatcher.runningCount);
    }

    // Library unit 6: the close action broadcast finishes the running web view
    @Test
    public void closeWebView() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        activity.sendBroadcast(new Intent("close action"));
        // Idling the main looper delivers the broadcast, and the activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
