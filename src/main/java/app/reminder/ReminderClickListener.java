/*
 * Adapts a Function0 to a view click listener; every click invokes it, whichever view was clicked.
 */
package app.reminder;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ReminderClickListener implements View.OnClickListener {
   public final Function0 action;

   public ReminderClickListener(Function0 action) {
      this.action = action;
   }

   @Override
   public final void onClick(View view) {
      this.action.invoke();
   }
}
