/*
 * One button action for the reminder screen, chosen by kind: 0 re-arms the alert five minutes
 * later, 1 dismisses, and any other value joins the meeting. Kinds 0 and 1 both read the
 * activity's payload, cancel its notification and finish the activity.
 */
package app.reminder;

import android.app.NotificationManager;

import kotlin.jvm.functions.Function0;
import hu.alvavan.connect.ReminderActivity;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class ReminderTask implements Function0 {
   public final int kind;
   public final ReminderActivity activity;

   public ReminderTask(ReminderActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      ReminderActivity activity = this.activity;
      switch (this.kind) {
         case 0: {
            MeetingPayload payload = activity.payload;
            if (payload == null) {
               Intrinsics.throwUninitializedPropertyAccessException("payload");
               throw null;
            }
            long startAt = activity.startEpoch;
            // Remind again in five minutes, but only if that is still before the start
            long alertAt = System.currentTimeMillis() + 300000L;
            // If the start is under five minutes away, for example startAt is now plus 240000 ms,
            // alertAt lands after it. Then nothing is rescheduled, and the screen stays open.
            if (alertAt < startAt) {
               ReminderScheduler.scheduleAlarm(activity, payload, alertAt, startAt, true);
               MeetingPayload current = activity.payload;
               if (current == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("payload");
                  throw null;
               }
               String id = current.id;
               // Cancels by the payload id as tag with id 0, which must match the tag and id the
               // notification was posted with.
               activity.getSystemService(NotificationManager.class).cancel(id, 0);
               activity.finish();
            }
            return Unit.INSTANCE;
         }
         case 1: {
            MeetingPayload payload = activity.payload;
            if (payload == null) {
               Intrinsics.throwUninitializedPropertyAccessException("payload");
               throw null;
            }
            String id = payload.id;
            activity.getSystemService(NotificationManager.class).cancel(id, 0);
            activity.finish();
            return Unit.INSTANCE;
         }
         default: {
            activity.dismissKeyguardIfNeeded();
            return Unit.INSTANCE;
         }
      }
   }
}
