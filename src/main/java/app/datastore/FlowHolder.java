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

    public FlowHolder(Function2 function, CompletableDeferred scope, FlowState value, CoroutineContext context) {
        this.function = (LambdaContinuation) function;
        this.scope = scope;
        this.value = value;
        this.context = context;
    }
}
