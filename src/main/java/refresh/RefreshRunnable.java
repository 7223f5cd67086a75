/*
 * Keeps the reminder screen's countdown current: before the start it shows the minutes left, from
 * the start on the "started" text, and it runs again every second while the screen is open.
 */
package refresh;

import app.meetings.MeetingHelper;
import app.reminder.ReminderTexts;

import hu.alvavan.connect.ReminderActivity;

public final class RefreshRunnable implements Runnable {
    public final ReminderActivity activity;
    public final int kind;

    public RefreshRunnable(ReminderActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ReminderTexts strings = MeetingHelper.getReminderStrings(activity.payload.language);
        long remaining = activity.startEpoch - System.currentTimeMillis();
        // Partial minutes count as whole ones, so 14.5 minutes left reads as 15.
        activity.countdownView.setText(remaining > 0
                ? strings.soon + " " + (remaining + 59_999L) / 60_000L + " " + strings.minutes
                : strings.started);
        activity.handler.postDelayed(this, 1_000L);
    }
}
