// Stand-in for the Flutter engine's BinaryMessenger.TaskQueue: a handler registered with a queue
// runs each of its messages through execute instead of on the calling thread.
package app.tasks;

import java.util.concurrent.Executor;

public interface TaskQueue extends Executor {
}
