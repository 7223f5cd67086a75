/*
 * Adapts an Action to a view click listener; every click invokes it, whichever view was clicked.
 */
package app.reminder;

import android.view.View;

import functions.Action;

public final class ReminderClickListener implements View.OnClickListener {
   public final Action action;

   public ReminderClickListener(Action action) {
      this.action = action;
   }

   @Override
   public final void onClick(View view) {
      this.action.invoke();
   }
}
