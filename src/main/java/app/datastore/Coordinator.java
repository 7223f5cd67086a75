/*
 * The lock and version of one store's file. lock (FileStoreBase.kt) runs a block under mutex.
 * schedule signals an update: under the same lock it raises the version, and updateNotifications
 * (the version as a state flow; a new collector first gets the current one) tells every collector
 * to read the file again. schedule is a hand-written suspend function that ScheduleContinuation
 * resumes.
 */
package app.datastore;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

public final class Coordinator {
    public final Mutex mutex = MutexKt.Mutex(false);
    private final MutableStateFlow<Integer> versions = StateFlowKt.MutableStateFlow(0);

    /** The version a read now takes: 0 at first, one more after each schedule. */
    public int getVersion() {
        return versions.getValue();
    }

    public Flow<Integer> getUpdateNotifications() {
        return versions;
    }

    /**
     * Suspend function: waits for the lock (the mutex is kept in the frame while it waits), raises
     * the version and unlocks. Any continuation may call it; one that is not a
     * ResumableContinuation is wrapped in a CallerContinuation.
     */
    public static Object schedule(Coordinator coordinator, Continuation continuation) {
        ScheduleContinuation frame;
        if (continuation instanceof ScheduleContinuation
                && (((ScheduleContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (ScheduleContinuation) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new ScheduleContinuation(coordinator, CallerContinuation.of(continuation));
        }
        Object result = frame.result;
        Mutex mutex;
        switch (frame.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                mutex = coordinator.mutex;
                frame.mutex = mutex;
                frame.label = 1;
                if (mutex.lock(null, frame) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return IntrinsicsKt.getCOROUTINE_SUSPENDED();
                }
                break;
            case 1:
                mutex = frame.mutex;
                // A cancelled wait ends here, without the lock.
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        try {
            coordinator.versions.setValue(coordinator.versions.getValue() + 1);
        } finally {
            mutex.unlock(null);
        }
        return Unit.INSTANCE;
    }
}
