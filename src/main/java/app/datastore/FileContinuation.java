/*
 * Resumes MeetingHelper.readFileOrDiagnose: invokeSuspend saves the result, sets the sign bit of
 * label and re-enters the call with null arguments and this object, which carries the saved state.
 */
package app.datastore;

import app.coroutine.ResumableContinuation;
import app.meetings.MeetingHelper;

import java.io.File;

import kotlin.coroutines.Continuation;

public final class FileContinuation extends ResumableContinuation {
    public Object result;
    public int label;
    public File file;

    public FileContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return MeetingHelper.readFileOrDiagnose(null, null, this);
    }
}
