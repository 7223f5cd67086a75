/*
 * Turns a check over a FlowState into a two-argument suspend lambda: invoke builds a fresh
 * instance through create that keeps the state in value, then runs invokeSuspend, which yields
 * false only for a FailureState and true for every other state, null included.
 */
package app.datastore;

import app.coroutine.LambdaContinuation;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

// Coroutine lambda that is true unless the given state is a failure.
public final class SuccessCheckContinuation extends LambdaContinuation implements Function2 {
    public Object value;

    public SuccessCheckContinuation(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Object invoke(Object flowState, Object continuation) {
        // Each call through invoke works on a new instance, so value is not shared between calls made
        // that way.
        SuccessCheckContinuation created = (SuccessCheckContinuation) create((FlowState) flowState, (Continuation) continuation);
        return created.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        SuccessCheckContinuation lambdaContinuation = new SuccessCheckContinuation(2, continuation);
        lambdaContinuation.value = obj;
        return lambdaContinuation;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        return Boolean.valueOf(!(((FlowState) this.value) instanceof FailureState));
    }
}
