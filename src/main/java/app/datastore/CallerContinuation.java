/*
 * Lets any continuation call a hand-written Java suspend function whose frame is a
 * ResumableContinuation (Coordinator.schedule, MeetingHelper.readFileOrDiagnose). The frame
 * completes into this one, which hands the result on through the caller's interceptor: a caller
 * that was suspended goes on on its own dispatcher, not on the thread that resumed the frame
 * (these frames are not intercepted themselves).
 */
package app.datastore;

import app.coroutine.ResumableContinuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class CallerContinuation extends ResumableContinuation {
    public CallerContinuation(Continuation caller) {
        super(caller);
    }

    /** The continuation itself when it is a ResumableContinuation, else one wrapping it. */
    public static ResumableContinuation of(Continuation continuation) {
        if (continuation instanceof ResumableContinuation) {
            return (ResumableContinuation) continuation;
        }
        return new CallerContinuation(continuation);
    }

    @Override
    public Object invokeSuspend(Object result) {
        IntrinsicsKt.intercepted(getCompletion()).resumeWith(result);
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }
}
