/*
 * Resumes owner.emit: invokeSuspend saves the result, sets the sign bit of label and calls emit
 * again with a null value and this object, so the owner given at construction receives the
 * resumed call.
 */
package app.datastore;

import app.coroutine.ResumableContinuation;

import kotlin.coroutines.Continuation;

public final class InvokeContinuation extends ResumableContinuation {
    public final UpdateCollector owner;
    public Object result;
    public int label;

    public InvokeContinuation(UpdateCollector flowOwner, Continuation continuation) {
        super(continuation);
        this.owner = flowOwner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.emit(null, this);
    }
}
