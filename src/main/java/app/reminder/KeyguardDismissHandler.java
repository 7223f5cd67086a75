/*
 * Receives the keyguard dismissal result for the reminder activity. Cancellation or error clears
 * its dismissPending flag. Success shows the reminder and leaves the flag as it is.
 */
package app.reminder;

import android.app.KeyguardManager;

import hu.alvavan.connect.ReminderActivity;

public final class KeyguardDismissHandler extends KeyguardManager.KeyguardDismissCallback {
   public final ReminderActivity activity;

   public KeyguardDismissHandler(ReminderActivity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void onDismissCancelled() {
      this.activity.dismissPending = false;
   }

   @Override
   public final void onDismissError() {
      this.activity.dismissPending = false;
   }

   @Override
   public final void onDismissSucceeded() {
      this.activity.showReminder();
   }
}
