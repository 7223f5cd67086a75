/*
 * Keeps one alarm per meeting reminder. Payloads are stored as JSON in the
 * "scheduled_meeting_payloads" preferences, keyed by id, and the start of each occurrence already
 * delivered is kept as a long in "delivered_meeting_reminders". schedule stores a payload and
 * calls scheduleNext, which picks the next occurrence and passes its alert and start times to
 * scheduleAlarm. The instance methods synchronize on the single INSTANCE; the static helpers do
 * not.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import app.datastore.DateLambda;
import app.datastore.SelectorLambda;

import app.meetings.MeetingHelper;

import hu.alvavan.connect.ReminderReceiver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.json.JSONException;

public final class ReminderScheduler {
    public static final ReminderScheduler INSTANCE = new ReminderScheduler();

    /**
     * Clears every trace of one reminder: the weekly alarm, the one-shot alarm, the stored payload
     * and any shown notification with tag id and number 0. The payload is removed with apply, so
     * that write happens in the background.
     */
    public final synchronized void cancelReminder(Context context, String id) {
        cancelAlarm(context, id, false);
        cancelAlarm(context, id, true);
        context.getSharedPreferences("scheduled_meeting_payloads", Context.MODE_PRIVATE).edit().remove(id).apply();
        context.getSystemService(NotificationManager.class).cancel(id, 0);
    }

    public final synchronized void rescheduleAll(Context context) {
        // Rebuilds alarms from the stored payloads. Values that are not strings are skipped, and a
        // payload that fails to parse or schedule is reported while the loop goes on to the next
        // one.
        for (Object value : context.getSharedPreferences("scheduled_meeting_payloads", Context.MODE_PRIVATE).getAll().values()) {
            String json = value instanceof String ? (String) value : null;
            if (json != null) {
                try {
                    INSTANCE.schedule(context, MeetingHelper.parseReminderJson(json));
                } catch (Exception e) {
                    ConnectDiagnostics.INSTANCE.recordEntry(context, "reminder_schedule_failed");
                }
            }
        }
    }

    public final synchronized void schedule(Context context, MeetingPayload payload) throws JSONException {
        SharedPreferences sp = context.getSharedPreferences("scheduled_meeting_payloads", Context.MODE_PRIVATE);
        // When Intrinsics.areEqual returns false for the stored JSON (null if none) and the new JSON, the old
        // alarms and payload are dropped and the new JSON is committed synchronously. A failed
        // commit throws IllegalStateException.
        if (!Intrinsics.areEqual(sp.getString(payload.id, null), payload.toJson())) {
            cancelReminder(context, payload.id);
            if (!sp.edit().putString(payload.id, payload.toJson()).commit()) {
                throw new IllegalStateException("Check failed.");
            }
        }
        // Long.MIN_VALUE adds no lower bound, so only now and the last delivered start limit the
        // next occurrence.
        scheduleNext(context, payload, Long.MIN_VALUE);
    }

    public final synchronized void syncReminders(final Context context, List<MeetingPayload> payloads) throws JSONException {
        // Collects the ids of the new payload list. Stored ids missing from it are gathered first
        // and only then cancelled.
        List expectedIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(payloads, 10));
        Iterator it = payloads.iterator();
        while (it.hasNext()) {
            expectedIds.add(((MeetingPayload) it.next()).id);
        }
        Set expected = CollectionsKt.toSet(expectedIds);
        ArrayList<String> staleIds = new ArrayList<>();
        for (String id : context.getSharedPreferences("scheduled_meeting_payloads", Context.MODE_PRIVATE).getAll().keySet()) {
            if (!expected.contains(id)) {
                staleIds.add(id);
            }
        }
        for (String id : staleIds) {
            INSTANCE.cancelReminder(context, id);
        }
        SharedPreferences delivered = context.getSharedPreferences("delivered_meeting_reminders", Context.MODE_PRIVATE);
        // 6,300,000 ms is 105 minutes. With now at 10,000,000, records at or below 3,700,000 are
        // dropped and later ones are kept; values that are not Long stay untouched.
        final long cutoffTime = System.currentTimeMillis() - 6300000L;
        Map<String, ?> deliveredAllIncludingOld = delivered.getAll();
        // Delivery records old enough to be dropped.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : deliveredAllIncludingOld.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Long && ((Number) value).longValue() <= cutoffTime) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        Set<String> set = map.keySet();
        if (!set.isEmpty()) {
            SharedPreferences.Editor editor = delivered.edit();
            Iterator<String> it2 = set.iterator();
            while (it2.hasNext()) {
                editor.remove(it2.next());
            }
            editor.apply();
        }
        for (MeetingPayload payload : payloads) {
            INSTANCE.schedule(context, payload);
        }
    }

    public static final void sendTestReminder(Context context, String language) {
        MeetingHelper.getReminderStrings(language);
        long now = System.currentTimeMillis();
        // Fires 5 seconds from now and reports a start 10 minutes later, as a one-shot alarm under
        // the fixed "test-reminder" id.
        long triggerAt = now + 5000;
        AlarmManager am = context.getSystemService(AlarmManager.class);
        Intent intent = createIntent(context, "test-reminder", true);
        intent.putExtra("id", "test-reminder");
        intent.putExtra("testLanguage", language);
        intent.putExtra("startEpoch", now + 600000L);
        intent.putExtra("oneShot", true);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 31, exact alarms need permission. Without it, or when the exact call throws
        // SecurityException, an inexact allow-while-idle alarm is set for the same time instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            return;
        }
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    // Schedules the first occurrence that starts after both now and the given or last delivered start.
    public static void scheduleNext(Context context, MeetingPayload payload, long minimumStartEpoch) {
        SharedPreferences delivered = context.getSharedPreferences("delivered_meeting_reminders", Context.MODE_PRIVATE);
        long minimumEpoch = Math.max(minimumStartEpoch, delivered.getLong(payload.id, Long.MIN_VALUE));
        long now = System.currentTimeMillis();
        ZoneId zoneId = ZoneId.systemDefault();
        long cutoff = Math.max(now, minimumEpoch);
        LocalDate today = Instant.ofEpochMilli(now).atZone(zoneId).toLocalDate();
        Collection calendarDates = payload.calendarDates;
        Sequence dates;
        if (!calendarDates.isEmpty()) {
            Sequence dateSequence = CollectionsKt.asSequence(calendarDates);
            dates = SequencesKt.sorted(dateSequence);
        } else {
            // Dates starting on the next matching weekday.
            LocalDate startDate = today.plusDays((payload.weekday - today.getDayOfWeek().getValue() + 7) % 7);
            DateLambda step = new DateLambda(1);
            dates = startDate == null ? SequencesKt.emptySequence() : SequencesKt.generateSequence(new SelectorLambda(2, startDate), step);
        }
        Long startEpoch = null;
        Iterator iterator = dates.iterator();
        while (iterator.hasNext()) {
            LocalDate date = (LocalDate) iterator.next();
            LocalDateTime dateTime = date.atTime(payload.hour, payload.minute);
            long startAt = dateTime.atZone(zoneId).toInstant().toEpochMilli();
            // A start must be strictly later than both now and minimumEpoch. An occurrence whose
            // start equals the last delivered one is therefore skipped, and a time already passed
            // today moves on to the next date.
            if (startAt > Math.max(now, cutoff)) {
                startEpoch = startAt;
                break;
            }
        }
        // The alert is the start minus minutesBefore minutes, but never earlier than now. A 10:00
        // start with 15 minutes gives 09:45; at 09:50 the alert is set for 09:50.
        ReminderTimes alertTimes = startEpoch != null ? new ReminderTimes(Math.max(startEpoch.longValue() - payload.minutesBefore * 60000L, now), startEpoch.longValue()) : null;
        if (alertTimes != null) {
            scheduleAlarm(context, payload, alertTimes.alertAt, alertTimes.startAt, false);
            return;
        }
        // With no future occurrence, as when every calendar date is past, only the weekly alarm is
        // cancelled and the stored payload stays.
        cancelAlarm(context, payload.id, false);
    }

    public static final void scheduleAlarm(Context context, MeetingPayload payload, long alertAt, long startAt, boolean oneShot) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        Intent intent = createIntent(context, payload.id, oneShot);
        intent.putExtra("id", payload.id);
        // The language extra is added only when Intrinsics.areEqual returns true for the id and
        // "test-reminder".
        if (Intrinsics.areEqual(payload.id, "test-reminder")) {
            intent.putExtra("testLanguage", payload.language);
        }
        intent.putExtra("startEpoch", startAt);
        intent.putExtra("oneShot", oneShot);
        // Every alarm uses request code 0. The PendingIntents still differ because createIntent
        // gives each id and kind its own action and data URI, while extras are not matched.
        // Rescheduling an id therefore replaces its earlier alarm of the same kind.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertAt, pi);
            return;
        }
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertAt, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertAt, pi);
        }
    }

    public static final Intent createIntent(Context context, String id, boolean oneShot) {
        return new Intent(context, ReminderReceiver.class).setAction(oneShot ? "ONE_SHOT_REMINDER" : "WEEKLY_REMINDER").setData(new Uri.Builder().scheme("lsconnect").authority("alarm").appendPath(id).build());
    }

    public static final void cancelAlarm(Context context, String id, boolean oneShot) {
        // Only looks up an already existing alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, createIntent(context, id, oneShot), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            context.getSystemService(AlarmManager.class).cancel(pending);
            pending.cancel();
        }
    }

    public static MeetingPayload loadPayload(Context context, String id, String testLanguage) {
        // A test id with a language gets a built payload that is never read from storage. Without
        // a language it falls through to the stored lookup.
        if (id.equals("test-reminder") && testLanguage != null) {
            return new MeetingPayload(id, MeetingHelper.getReminderStrings(testLanguage).test, "", 1, 0, 0, 0, testLanguage, EmptyList.INSTANCE);
        }
        SharedPreferences sp = context.getSharedPreferences("scheduled_meeting_payloads", Context.MODE_PRIVATE);
        String string = sp.getString(id, null);
        if (string != null) {
            MeetingPayload payload;
            try {
                // A stored entry that fails to parse is reported and yields null, the same result
                // as a missing entry.
                payload = MeetingHelper.parseReminderJson(string);
            } catch (Throwable th) {
                ConnectDiagnostics.INSTANCE.recordEntry(context, "reminder_schedule_failed");
                payload = null;
            }
            return payload;
        }
        return null;
    }
}
