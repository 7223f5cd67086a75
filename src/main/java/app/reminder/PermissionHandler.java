/*
 * Reports and requests what reminders need: notifications, exact alarms, full-screen intents and
 * the reminder channel's sound. A request that has to wait for the system dialog or a settings
 * screen is kept in pending until MainActivity passes back the matching request code; only one
 * may wait at a time, as with the backup pickers.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import app.meetings.MeetingHelper;

import channel.CallResult;

import hu.alvavan.connect.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import permissions.PermissionRequest;

public final class PermissionHandler {
    public static final int NOTIFICATIONS_REQUEST = 5150;
    public static final int SETTINGS_REQUEST = 5151;

    public final MainActivity activity;
    public PermissionRequest pending;

    public PermissionHandler(MainActivity activity) {
        this.activity = activity;
    }

    public final Map<String, Boolean> permissionStatus() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Map<String, Boolean> status = new LinkedHashMap<>();
        status.put("notifications", notifications.areNotificationsEnabled());
        status.put("exactAlarms", Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || activity.getSystemService(AlarmManager.class).canScheduleExactAlarms());
        status.put("fullScreen", Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || notifications.canUseFullScreenIntent());
        // A channel that does not exist yet is created with its sound on.
        NotificationChannel channel = notifications.getNotificationChannel(MeetingHelper.REMINDER_CHANNEL_ID);
        status.put("reminderSound", channel == null
                || (channel.getSound() != null && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT));
        return status;
    }

    public final void requestNotifications(CallResult result) {
        // The runtime permission exists from API 33; before that notifications need no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            result.success(null);
            return;
        }
        hold(NOTIFICATIONS_REQUEST, result);
        activity.requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, NOTIFICATIONS_REQUEST);
    }

    public final void requestReminderSound(CallResult result) {
        launchSettings(result, new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, MeetingHelper.REMINDER_CHANNEL_ID));
    }

    @SuppressWarnings("deprecation")
    public final void launchSettings(CallResult result, Intent intent) {
        hold(SETTINGS_REQUEST, result);
        try {
            activity.startActivityForResult(intent, SETTINGS_REQUEST);
        } catch (RuntimeException e) {
            // A screen that cannot start leaves nothing pending, so a later request can try again.
            pending = null;
            throw e;
        }
    }

    /** Answers the waiting request when the result comes back under its code. */
    public final void onRequestCodeResult(int requestCode) {
        PermissionRequest request = pending;
        if (request != null && request.code == requestCode) {
            pending = null;
            request.callback.success(null);
        }
    }

    private void hold(int code, CallResult result) {
        if (pending != null) {
            throw new IllegalStateException("Check failed.");
        }
        pending = new PermissionRequest(code, result);
    }
}
