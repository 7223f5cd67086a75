// Stand-in for a plugin's worker task (library internal): the action a worker starts, the binding
// to the session that asked for it, and the key the pool files it under (null for none).
package workers;

import channel.Binding;

public class WorkerTask {
    public final Runnable action;
    public final Binding binding;
    private final Integer key;

    public WorkerTask(Integer key, Runnable action, Binding binding) {
        this.key = key;
        this.action = action;
        this.binding = binding;
    }

    public Integer getKey() {
        return key;
    }
}
