// Stand-in for kotlinx.coroutines' internal reusable CancellableContinuationImpl: detachChild
// disposes its link to the parent job.
package jobs;

import kotlinx.coroutines.DisposableHandle;

public class ReusableContinuation {
    public DisposableHandle parentHandle;

    public void detachChild() {
        DisposableHandle handle = parentHandle;
        if (handle != null) {
            handle.dispose();
            parentHandle = null;
        }
    }
}
