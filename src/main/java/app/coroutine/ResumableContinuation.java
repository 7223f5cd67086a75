/*
 * Base continuation that holds an execution context and caches its intercepted continuation.
 * getContext requires the context to be non-null. releaseIntercepted waits until no claim is held
 * on the cached continuation, detaches any reusable child and then sets the field to
 * CompletedContinuation.
 */
package app.coroutine;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import dispatch.InterceptedContinuation;
import dispatch.Markers;
import jobs.ReusableContinuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.CoroutineDispatcher;

public abstract class ResumableContinuation extends ContinuationImpl {
   public transient Continuation intercepted;
   public final CoroutineContext context;

   public ResumableContinuation(Continuation continuation) {
      // Takes the context from the continuation; a null continuation leaves context null, and
      // getContext then throws.
      this(continuation, continuation != null ? continuation.getContext() : null);
   }

   @Override
   public CoroutineContext getContext() {
      CoroutineContext context = this.context;
      Objects.requireNonNull(context);
      return context;
   }

   @Override
   public void releaseIntercepted() {
      super.releaseIntercepted();
      Continuation intercepted = this.intercepted;
      // There is nothing to release if nothing was cached or if the cache points at this object
      // itself.
      if (intercepted != null && intercepted != this) {
         CoroutineContext.Element interceptor = this.getContext().get(ContinuationInterceptor.Key);
         // Throws if the context holds no interceptor; the cast then requires the interceptor to
         // be a CoroutineDispatcher.
         Objects.requireNonNull(interceptor);
         CoroutineDispatcher dispatcher = (CoroutineDispatcher)interceptor;
         InterceptedContinuation continuation = (InterceptedContinuation)intercepted;
         AtomicReferenceFieldUpdater stateUpdater = InterceptedContinuation.stateUpdater;

         // Wait while another thread has claimed the continuation
         while(stateUpdater.get(continuation) == Markers.CLAIMED) {
         }

         Object state = stateUpdater.get(continuation);
         ReusableContinuation reusable;
         if (state instanceof ReusableContinuation) {
            reusable = (ReusableContinuation)state;
         } else {
            reusable = null;
         }

         if (reusable != null) {
            reusable.detachChild();
         }
      }

      this.intercepted = CompletedContinuation.INSTANCE;
   }

   public ResumableContinuation(Continuation continuation, CoroutineContext context) {
      super(continuation, context);
      this.context = context;
   }
}
