/*
 * A FlowState that carries the Throwable behind it and is built with Integer.MAX_VALUE as its int.
 */
package app.datastore;

public final class FailureState extends FlowState {
    public final Throwable cause;

    public FailureState(Throwable cause) {
        super(Integer.MAX_VALUE);
        this.cause = cause;
    }
}
