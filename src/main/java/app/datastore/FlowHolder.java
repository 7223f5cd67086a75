/*
 * Immutable bundle of a suspend function, a scope, the current state and a context. The function
 * must also be a LambdaContinuation, or the cast in the constructor fails.
 */
package app.datastore;

import app.coroutine.LambdaContinuation;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableDeferred;

public final class FlowHolder {
    public final LambdaContinuation function;
    public final CompletableDeferred scope;
    public final FlowState value;
    public final CoroutineContext context;

    public FlowHolder(Function2 function2, CompletableDeferred scope, FlowState flowState, CoroutineContext contextElement) {
        this.function = (LambdaContinuation) function2;
        this.scope = scope;
        this.value = flowState;
        this.context = contextElement;
    }
}
