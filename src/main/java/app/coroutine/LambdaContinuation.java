/*
 * Continuation with a fixed arity, reported through FunctionBase.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.FunctionBase;

public abstract class LambdaContinuation extends ResumableContinuation implements FunctionBase {
   public final int arity;

   public LambdaContinuation(int arity, Continuation continuation) {
      super(continuation);
      this.arity = arity;
   }

   @Override
   public final int getArity() {
      return this.arity;
   }

   @Override
   public final String toString() {
      // With no completion (getCompletion() is null), shows the first generic interface without
      // the 21-character kotlin.jvm.functions. prefix, so kotlin.jvm.functions.Function1<...>
      // becomes Function1<...>; the class must implement at least one interface.
      if (this.getCompletion() == null) {
         // Render the lambda by its functional interface type
         String rendered = this.getClass().getGenericInterfaces()[0].toString();
         return rendered.startsWith("kotlin.jvm.functions.") ? rendered.substring(21) : rendered;
      } else {
         return super.toString();
      }
   }
}
