/*
 * Continuation limited to the empty context. The constructor rejects any continuation whose
 * context is not the EmptyContext instance, compared by identity, and getContext always returns
 * that instance.
 */
package app.coroutine;

import common.Failures;
import context.EmptyContext;
import context.ExecutionContext;

import kotlin.coroutines.Continuation;

public abstract class RestrictedSuspendContinuation extends BaseContinuation {
   public RestrictedSuspendContinuation(Continuation continuation) {
      super(continuation);
      if (continuation.getContext() != EmptyContext.INSTANCE) {
         Failures.illegalArgument("Coroutines with restricted suspension must have EmptyCoroutineContext");
         throw null;
      }
   }

   @Override
   public final ExecutionContext getContext() {
      return EmptyContext.INSTANCE;
   }
}
