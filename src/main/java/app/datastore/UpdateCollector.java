/*
 * Collects a store's update notifications (StoreTask kind 1): on each one it reads the file again
 * under the coordinator's lock, which offers the new state to the cache, unless the cache holds a
 * FailureState, after which nothing more is read. emit is a hand-written suspend function that
 * InvokeContinuation resumes. kind is kept as given; StoreTask passes 0.
 */
package app.datastore;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.FlowCollector;

public final class UpdateCollector implements FlowCollector<Object> {
    public final int kind;
    public final FileStoreBase store;

    public UpdateCollector(int kind, FileStoreBase store) {
        this.kind = kind;
        this.store = store;
    }

    @Override
    public Object emit(Object value, Continuation<? super Unit> continuation) {
        InvokeContinuation frame;
        if (continuation instanceof InvokeContinuation
                && (((InvokeContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (InvokeContinuation) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new InvokeContinuation(this, continuation);
        }
        Object result = frame.result;
        switch (frame.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                if (store.cache.currentState() instanceof FailureState) {
                    return Unit.INSTANCE;
                }
                frame.label = 1;
                // readState offers what it read to the cache and turns a failed read into an
                // ErrorStateWithCode, so a bad read does not end the collection.
                if (store.readState(true, frame) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return IntrinsicsKt.getCOROUTINE_SUSPENDED();
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
