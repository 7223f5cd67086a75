/*
 * Like FailureState, a FlowState that carries a Throwable, but the caller chooses its int.
 */
package app.datastore;

public final class ErrorStateWithCode extends FlowState {
    public final Throwable cause;

    public ErrorStateWithCode(Throwable cause, int version) {
        super(version);
        this.cause = cause;
    }
}
