/*
 * Continuation limited to the empty context. The constructor rejects any continuation whose
 * context is not the EmptyCoroutineContext instance, compared by identity, and getContext always
 * returns that instance.
 */
package app.coroutine;

import util.Preconditions;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

public abstract class RestrictedSuspendContinuation extends BaseContinuationImpl {
   public RestrictedSuspendContinuation(Continuation continuation) {
      super(continuation);
      if (continuation.getContext() != EmptyCoroutineContext.INSTANCE) {
         Preconditions.failRequirement("Coroutines with restricted suspension must have EmptyCoroutineContext");
         throw null;
      }
   }

   @Override
   public final CoroutineContext getContext() {
      return EmptyCoroutineContext.INSTANCE;
   }
}
