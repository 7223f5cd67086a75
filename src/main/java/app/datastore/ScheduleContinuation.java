/*
 * Resumes Coordinator.schedule: n saves the result, sets the sign bit of label and re-enters
 * schedule for the same coordinator with this object.
 */
package app.datastore;

public final class ScheduleContinuation extends a2.c_2 {
    public final Coordinator owner;
    public Object result;
    public int label;
    public t2.b_2 encryptedFile;

    public ScheduleContinuation(Coordinator coordinator, a2.c_2 continuation) {
        super(continuation);
        this.owner = coordinator;
    }

    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return Coordinator.schedule(this.owner, this);
    }
}
