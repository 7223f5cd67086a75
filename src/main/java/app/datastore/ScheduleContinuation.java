/*
 * Resumes Coordinator.schedule: invokeSuspend saves the result, sets the sign bit of label and
 * re-enters schedule for the same coordinator with this object.
 */
package app.datastore;

import app.coroutine.ResumableContinuation;

import kotlinx.coroutines.sync.Mutex;

public final class ScheduleContinuation extends ResumableContinuation {
    public final Coordinator owner;
    public Object result;
    public int label;
    public Mutex mutex;

    public ScheduleContinuation(Coordinator coordinator, ResumableContinuation continuation) {
        super(continuation);
        this.owner = coordinator;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return Coordinator.schedule(this.owner, this);
    }
}
