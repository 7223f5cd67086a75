/*
 * A FlowState with nothing beyond the int its caller supplies.
 */
package app.datastore;

public final class PendingState extends FlowState {
    public PendingState(int version) {
        super(version);
    }
}
