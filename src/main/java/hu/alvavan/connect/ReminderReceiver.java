/*
 * Handles a reminder alarm for the meeting named by the intent's "id". The whole check, show,
 * record and schedule sequence runs under the ReminderScheduler.INSTANCE lock, so overlapping
 * broadcasts cannot both pass the duplicate check. Repeating reminders remember the last start
 * they showed, while one-shot reminders skip both the duplicate check and the bookkeeping.
 */
package hu.alvavan.connect;

import app.meetings.MeetingHelper;

import app.reminder.ConnectDiagnostics;
import app.reminder.MeetingPayload;
import app.reminder.ReminderScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Delivers meeting reminders and schedules the next one after delivery. */
public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("id");
        if (id == null) {
            return;
        }
        synchronized (ReminderScheduler.INSTANCE) {
            String testLanguage = intent.getStringExtra("testLanguage");
            long startEpoch = intent.getLongExtra("startEpoch", System.currentTimeMillis());
            boolean oneShot = intent.getBooleanExtra("oneShot", false);
            MeetingPayload payload = ReminderScheduler.loadPayload(context, id, testLanguage);
            if (payload == null) {
                return;
            }
            SharedPreferences delivered = context.getSharedPreferences("delivered_meeting_reminders", Context.MODE_PRIVATE);
            // Holds, per id, the start time of the last repeating reminder shown. Long.MIN_VALUE
            // means none has been shown yet.
            long deliveredStart = delivered.getLong(id, Long.MIN_VALUE);
            if (!oneShot) {
                // A start at or before the recorded one is a duplicate: recorded 1000, then
                // incoming 1000 or 900 is dropped, while 2000 proceeds.
                if (startEpoch <= deliveredStart) {
                    return;
                }
            }
            try {
                // Nothing is shown more than 105 minutes after the start. Delivery is recorded
                // only when the reminder was actually shown and is repeating.
                if ((System.currentTimeMillis() - startEpoch < 105 * 60_000L)
                        && MeetingHelper.showMeetingReminder(context, payload, startEpoch)
                        && !oneShot) {
                    // commit writes synchronously and returns false on failure. That false becomes
                    // an exception, logged as "reminder_delivery_failed".
                    if (!delivered.edit().putLong(id, startEpoch).commit()) {
                        throw new IllegalStateException("Check failed.");
                    }
                }
            } catch (Exception e) {
                ConnectDiagnostics.INSTANCE.recordEntry(context, "reminder_delivery_failed");
            } finally {
                // Repeating reminders schedule their next run whatever happened above.
                if (!oneShot) {
                    try {
                        ReminderScheduler.scheduleNext(context, payload, startEpoch);
                    } catch (Throwable th) {
                        ConnectDiagnostics.INSTANCE.recordEntry(context, "reminder_schedule_failed");
                    }
                }
            }
        }
    }
}
