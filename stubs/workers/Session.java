// Stand-in for a plugin's session (library internal): the actions waiting to run in order, what
// the session currently waits on (null when it can go on), and whether its task keys are kept.
package workers;

import java.util.ArrayList;

import actions.PendingAction;

public class Session {
    public final ArrayList<PendingAction> pendingActions = new ArrayList<>();
    public Object waitingOn;
    public boolean retained;

    public boolean isRetained() {
        return retained;
    }
}
