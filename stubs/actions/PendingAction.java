// Stand-in for a plugin's queued session action (library internal): the runnable to run.
package actions;

public class PendingAction {
    public final Runnable runnable;

    public PendingAction(Runnable runnable) {
        this.runnable = runnable;
    }
}
