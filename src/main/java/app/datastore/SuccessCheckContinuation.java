/*
 * Turns a check over a FlowState into a two-argument suspend lambda: e builds a fresh instance
 * through j that keeps the state in value, then runs n, which yields false only for a FailureState
 * and true for every other state, null included.
 */
package app.datastore;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

// Coroutine lambda that is true unless the given state is a failure.
public final class SuccessCheckContinuation extends a2.i_2 implements g2.p_2 {
    public Object value;

    public SuccessCheckContinuation(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Object e(Object flowState, Object continuation) {
        // Each call through e works on a new instance, so value is not shared between calls made
        // that way.
        SuccessCheckContinuation created = (SuccessCheckContinuation) j((FlowState) flowState, (Continuation) continuation);
        return created.n(Unit.INSTANCE);
    }

    @Override
    public final Continuation j(Object obj, Continuation continuation) {
        SuccessCheckContinuation lambdaContinuation = new SuccessCheckContinuation(2, continuation);
        lambdaContinuation.value = obj;
        return lambdaContinuation;
    }

    @Override
    public final Object n(Object obj) {
        z1.h_2.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        return Boolean.valueOf(!(((FlowState) this.value) instanceof FailureState));
    }
}
