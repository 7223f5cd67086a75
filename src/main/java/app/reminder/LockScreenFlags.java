/*
 * Static wrappers that switch on two window behaviours of the reminder activity, each on its own
 * and without keeping state.
 */
package app.reminder;

import hu.alvavan.connect.ReminderActivity;

/** Lock screen flags for the reminder. */
public abstract class LockScreenFlags {
    /** Show the reminder over the lock screen. */
    public static void showOverLockScreen(ReminderActivity activity) {
        activity.setShowWhenLocked(true);
    }

    /** Turn the screen on for the reminder. */
    public static void turnScreenOn(ReminderActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
