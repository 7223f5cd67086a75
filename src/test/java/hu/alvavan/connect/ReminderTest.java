/*
 * Robolectric tests for the meeting reminder feature, end to end. Calls enter through DartSide's
 * method channel, are stored as payload JSON in SharedPreferences and become alarms, which are
 * read back from ShadowAlarmManager. Firing an alarm's saved intent through ReminderReceiver then
 * posts notifications, looked up by meeting id as tag and id 0. Start times are built from local
 * times truncated to the minute, so expected trigger times compare exactly as epoch milliseconds.
 */
package hu.alvavan.connect;

import static org.junit.Assert.*;
import static app.meetings.MeetingHelper.parseReminderJson;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.meetings.MeetingHelper;
import app.reminder.MeetingPayload;
import app.reminder.ReminderScheduler;

import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * One minute in milliseconds; expected triggers are start minus N minutes, e.g. 15 * MIN =
     * 900000.
     */
    private static final long MIN = 60_000L;
    /**
     * STORE maps each meeting id to its payload JSON; SENT maps an id to a long that the receiver
     * test shows is the start epoch of the last delivered reminder.
     */
    private static final String STORE = "scheduled_meeting_payloads", SENT = "delivered_meeting_reminders";
    /**
     * Launch action of the reminder screen; only screens started with it get a colour animator,
     * while a null action leaves it null.
     */
    private static final String FULL = "hu.alvavan.connect.FULL_SCREEN_REMINDER";
    /**
     * Button labels exactly as the activity renders them, since click looks views up by their
     * text.
     */
    private static final String JOIN = "Csatlakozás a megbeszéléshez", SNOOZE = "Emlékeztess 5 perc múlva";
    private final Application ctx = RuntimeEnvironment.getApplication();

    private static long at(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Truncation drops seconds so the hour and minute fields rebuild the same instant, e.g. now
     * 10:07:42 plus 10 gives 10:17:00.
     */
    private static LocalDateTime minute(long plus) {
        return LocalDateTime.now().plusMinutes(plus).truncatedTo(ChronoUnit.MINUTES);
    }

    /**
     * Weekday uses DayOfWeek numbering, 1 Monday to 7 Sunday; dates become ISO strings, and none
     * gives an empty list. Map.of rejects null values, so every field must be set.
     */
    private static Map<String, Object> meeting(String id, LocalDateTime t, LocalDate... dates) {
        return Map.of("id", id, "name", "Meeting " + id, "meetingId", "123 456 789", "weekday", t.getDayOfWeek().getValue(),
                "hour", t.getHour(), "minute", t.getMinute(),
                "calendarDates", Arrays.stream(dates).map(LocalDate::toString).collect(Collectors.toList()));
    }

    /**
     * Fixes 15 minutes before and language "hu", which is where the tests' default 15 * MIN offset
     * comes from.
     */
    private static MeetingPayload payload(String id, LocalDateTime t, LocalDate... dates) {
        return MeetingHelper.parseReminderMap(meeting(id, t, dates), 15, "hu");
    }

    /**
     * Writes payloads straight into the store without scheduling, so receiver, boot and resume
     * tests start from stored state only; commit writes synchronously before the next step runs.
     */
    private void store(MeetingPayload... ps) throws JSONException {
        for (MeetingPayload p : ps) {
            ctx.getSharedPreferences(STORE, 0).edit().putString(p.id, p.toJson()).commit();
        }
    }

    /**
     * Returned as Object so assertEquals compares it with set(); Set equality depends on content,
     * not on the set class or order.
     */
    private Object keys(String prefs) {
        return ctx.getSharedPreferences(prefs, 0).getAll().keySet();
    }

    private static Object set(String... items) {
        return new TreeSet<>(Arrays.asList(items));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(ctx.getSystemService(AlarmManager.class));
    }

    /**
     * Matches on the intent data's last path segment and the oneShot extra; the default !oneShot
     * makes an intent without the extra never match, and null means no such alarm.
     */
    private ScheduledAlarm alarm(String id, boolean oneShot) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (id.equals(i.getData().getLastPathSegment()) && i.getBooleanExtra("oneShot", !oneShot) == oneShot) {
                return a;
            }
        }
        return null;
    }

    /**
     * Calls onReceive directly and synchronously, with no broadcast dispatch.
     */
    private void fire(Intent intent) {
        new ReminderReceiver().onReceive(ctx, intent);
    }

    /**
     * Same intent shape as the scheduler's, but with an explicit startEpoch so tests can set any
     * lateness.
     */
    private Intent alarmIntent(String id, long start, boolean oneShot) {
        return ReminderScheduler.createIntent(ctx, id, oneShot).putExtra("id", id).putExtra("startEpoch", start).putExtra("oneShot", oneShot);
    }

    private NotificationManager nm() {
        return ctx.getSystemService(NotificationManager.class);
    }

    private Notification shown(String id) {
        return shadowOf(nm()).getNotification(id, 0);
    }

    private String title(String id) {
        return shown(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Expects the root's first child to be a ViewGroup whose children are all TextViews in display
     * order; any other child throws ClassCastException.
     */
    private static TextView[] views(ReminderActivity a) {
        ViewGroup g = (ViewGroup) a.rootView.getChildAt(0);
        TextView[] out = new TextView[g.getChildCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (TextView) g.getChildAt(i);
        }
        return out;
    }

    private static List<String> texts(ReminderActivity a) {
        return Arrays.stream(views(a)).map(v -> v.getText().toString()).collect(Collectors.toList());
    }

    /**
     * A missing label gives index -1 and an out-of-bounds exception, so the test fails at once.
     */
    private static void click(ReminderActivity a, String label) {
        views(a)[texts(a).indexOf(label)].performClick();
    }

    /**
     * The id is always "r"; setup runs the activity through create, start and resume.
     */
    private ActivityController<ReminderActivity> screen(String action, long start) {
        Intent i = new Intent(ctx, ReminderActivity.class).setAction(action).putExtra("id", "r").putExtra("startEpoch", start);
        return Robolectric.buildActivity(ReminderActivity.class, i).setup();
    }

    // Job 1: scheduleReminder stores the meeting and sets one alarm 15 min before its next start.
    @Test
    public void scheduleReminderSetsOneAlarmAtNextStart() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        DartSide dart = new DartSide(null);
        // Two days ahead, so the weekly start and its alert 15 minutes earlier are both in the
        // future.
        LocalDateTime t = minute(2 * 24 * 60);
        LocalDate today = LocalDate.now();
        // "c" has one past and one future date, so its alarm uses the future date, not the
        // weekday; "p" has only past dates, so it is stored but gets no alarm.
        for (Map<String, Object> m : Arrays.asList(meeting("w", t), meeting("c", t, today.minusDays(1), today.plusDays(3)),
                meeting("p", t, today.minusDays(1), today.minusDays(2)))) {
            assertEquals("success", dart.call("scheduleReminder", m).kind);
        }
        assertEquals(set("c", "p", "w"), keys(STORE));
        ScheduledAlarm w = alarm("w", false);
        assertEquals(at(t) - 15 * MIN, w.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, w.getWindowLengthMs());
        assertEquals(at(today.plusDays(3).atTime(t.toLocalTime())) - 15 * MIN, alarm("c", false).triggerAtTime);
        assertNull(alarm("p", false));
        // Without exact-alarm permission, scheduling still succeeds but the window is not exact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        dart.call("scheduleReminder", meeting("i", t));
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, alarm("i", false).getWindowLengthMs());
    }

    // Job 2: rescheduleAll keeps exactly the listed meetings; cancelReminder clears alarm, store and notification.
    @Test
    public void rescheduleAllKeepsListedAndCancelReminderClears() {
        DartSide dart = new DartSide(null);
        LocalDateTime t = minute(3 * 24 * 60);
        dart.call("scheduleReminder", meeting("old", t));
        long now = System.currentTimeMillis();
        // x was delivered 106 minutes ago and y 100; rescheduleAll prunes x and keeps y, matching
        // the 105-minute limit of the receiver rules.
        ctx.getSharedPreferences(SENT, 0).edit().putLong("x", now - 106 * MIN).putLong("y", now - 100 * MIN).commit();
        // minutesBefore 10 overrides the default, so a's trigger is at(t) - 10 * MIN.
        Object args = Map.of("minutesBefore", 10, "language", "en", "meetings", List.of(meeting("a", t), meeting("b", t)));
        assertEquals("success", dart.call("rescheduleAll", args).kind);
        assertEquals(set("a", "b"), keys(STORE));
        assertNull(alarm("old", false));
        assertEquals(at(t) - 10 * MIN, alarm("a", false).triggerAtTime);
        assertEquals(set("y"), keys(SENT));

        // Posts the notification directly so the cancel call can be seen removing it.
        MeetingHelper.showMeetingReminder(ctx, payload("a", t), at(t));
        assertNotNull(shown("a"));
        assertEquals("success", dart.call("cancelReminder", Collections.singletonMap("id", "a")).kind);
        assertNull(alarm("a", false));
        assertNull(shown("a"));
        assertEquals(set("b"), keys(STORE));
    }

    // Job 3: a fired alarm shows the notification once and sets the alarm for the next week's start.
    @Test
    public void firedAlarmNotifiesOnceAndSetsNextAlarm() throws Exception {
        // Ten minutes ahead, so start minus 15 is already past; scheduling still sets an alarm, no
        // earlier than now.
        LocalDateTime t = minute(10);
        ReminderScheduler.INSTANCE.schedule(ctx, payload("f", t));
        // Copies the saved intent so both fires carry the same extras.
        Intent fired = new Intent(shadowOf(alarm("f", false).operation).getSavedIntent());
        fire(fired);
        assertEquals("Meeting f", title("f"));
        // Firing replaces f's alarm with next week's start minus 15 minutes.
        assertEquals(at(t.plusWeeks(1)) - 15 * MIN, alarm("f", false).triggerAtTime);
        nm().cancelAll();
        // The second fire with the same start is suppressed by the SENT record.
        fire(fired);
        assertNull(shown("f"));
    }

    // Rules of ReminderReceiver: earlier starts dropped, nothing past 105 min, one-shot skips the duplicate check.
    @Test
    public void receiverDuplicateAndLateRules() throws Exception {
        store(payload("d", minute(0)));
        long now = System.currentTimeMillis();
        // 106 minutes late is past the 105-minute limit, so it is dropped.
        fire(alarmIntent("d", now - 106 * MIN, false));
        assertNull(shown("d"));
        fire(alarmIntent("d", now - 100 * MIN, false));
        assertNotNull(shown("d"));
        nm().cancelAll();
        // A start one minute earlier than the recorded one is dropped as older.
        fire(alarmIntent("d", now - 101 * MIN, false));
        assertNull(shown("d"));
        // A one-shot intent skips the duplicate check and overwrites SENT with its start.
        fire(alarmIntent("d", now - 100 * MIN, true));
        assertNotNull(shown("d"));
        assertEquals(now - 100 * MIN, ctx.getSharedPreferences(SENT, 0).getLong("d", 0));
    }

    // Job 4: the full-screen reminder shows its parts, pulses and vibrates once; dismiss, snooze and join work.
    @Test
    public void reminderScreenShowsAndButtonsWork() throws Exception {
        MeetingPayload p = payload("r", minute(20));
        store(p);
        // Start is 19.5 minutes ahead; the screen still reads 20 minutes, so the count is not
        // truncated down.
        long start = System.currentTimeMillis() + 20 * MIN - 30_000L;
        MeetingHelper.showMeetingReminder(ctx, p, start);
        ActivityController<ReminderActivity> c = screen(FULL, start);
        ReminderActivity a = c.get();
        assertEquals(Arrays.asList("AlvaVan Connect", "Meeting r", JOIN, "Kezdés 20 perc múlva", SNOOZE, "Bezárás"), texts(a));
        assertEquals(ValueAnimator.INFINITE, shadowOf(a.colorAnimator).getActualRepeatCount());
        // A repeat of -1 means the vibration pattern plays once.
        assertEquals(-1, shadowOf(a.vibrator).getRepeat());
        // After pause and resume the animator stays null: the pulse stops on pause and is not
        // started again.
        c.pause().resume();
        assertNull(a.colorAnimator);
        click(a, "Bezárás");
        assertNull(shown("r"));
        assertTrue(a.isFinishing());

        ReminderActivity s = screen(null, start).get();
        assertNull(s.colorAnimator);
        // Re-posts the notification so the snooze click can be seen cancelling it.
        MeetingHelper.showMeetingReminder(ctx, p, start);
        long before = System.currentTimeMillis();
        click(s, SNOOZE);
        ScheduledAlarm snooze = alarm("r", true);
        // The snooze alarm is bounded by the clock read before and after the click, plus five
        // minutes.
        assertTrue(snooze.triggerAtTime >= before + 5 * MIN && snooze.triggerAtTime <= System.currentTimeMillis() + 5 * MIN);
        // The snooze keeps the meeting's original start, not the snooze time.
        assertEquals(start, shadowOf(snooze.operation).getSavedIntent().getLongExtra("startEpoch", 0));
        assertNull(shown("r"));
        assertTrue(s.isFinishing());
        fire(shadowOf(snooze.operation).getSavedIntent());
        assertNotNull(shown("r"));

        ReminderActivity j = screen(null, start).get();
        click(j, JOIN);
        Intent join = shadowOf(j).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        // Spaces in the meeting id are removed before it is put into the join link.
        assertEquals("zoomus://zoom.us/join?confno=123456789", join.getDataString());
        assertEquals("us.zoom.videomeetings", join.getPackage());
        assertTrue(j.isFinishing());

        // 40 minutes before the start, join starts nothing and the screen stays open.
        ReminderActivity early = screen(null, System.currentTimeMillis() + 40 * MIN).get();
        click(early, JOIN);
        assertNull(shadowOf(early).getNextStartedActivity());
        assertFalse(early.isFinishing());
        // Four minutes before the start the snooze button is not shown.
        assertFalse(texts(screen(null, System.currentTimeMillis() + 4 * MIN).get()).contains(SNOOZE));
    }

    // Job 5: scheduleTest sets a one-shot alarm 5 s ahead that shows the language's test reminder.
    @Test
    public void scheduleTestShowsTestReminder() {
        DartSide dart = new DartSide(null);
        // A null language yields the same title as the Hungarian test reminder.
        String[][] cases = {{"en", "Test reminder"}, {null, "Próbaemlékeztető"}};
        for (String[] k : cases) {
            long before = System.currentTimeMillis();
            assertEquals("success", dart.call("scheduleTest", Collections.singletonMap("language", k[0])).kind);
            ScheduledAlarm a = alarm("test-reminder", true);
            // The test alarm falls 5000 ms after a moment between the clock reads around the call.
            assertTrue(a.triggerAtTime >= before + 5000 && a.triggerAtTime <= System.currentTimeMillis() + 5000);
            fire(shadowOf(a.operation).getSavedIntent());
            assertEquals(k[1], title("test-reminder"));
        }
    }

    // Job 6: BOOT_COMPLETED sets the alarms again for every stored meeting.
    @Test
    public void bootReschedulesStoredMeetings() throws Exception {
        LocalDateTime t = minute(24 * 60);
        store(payload("b1", t), payload("b2", t));
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot handling finishes off the calling thread, so the loop idles the main looper and
        // polls up to 500 times, 10 ms apart, until two alarms exist.
        for (int i = 0; i < 500 && alarms().getScheduledAlarms().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(at(t) - 15 * MIN, alarm("b1", false).triggerAtTime);
        assertNotNull(alarm("b2", false));
    }

    // Job 7: MainActivity's onResume reschedules every stored meeting.
    @Test
    public void mainActivityResumeReschedules() throws Exception {
        DartSide dart = new DartSide(null);
        LocalDateTime t = minute(24 * 60);
        store(payload("m1", t), payload("m2", t));
        // Storing alone sets no alarms; they appear only after the resume below.
        assertEquals(0, alarms().getScheduledAlarms().size());
        dart.controller.pause().resume();
        assertEquals(at(t) - 15 * MIN, alarm("m1", false).triggerAtTime);
        assertNotNull(alarm("m2", false));
    }

    // Rule: what MeetingPayload.toJson writes parseReminderJson reads back; bad input throws.
    @Test
    public void payloadJsonRoundTrip() throws Exception {
        // The quoted name checks escaping; the dates are out of order, and equality after the
        // round trip shows their order is kept.
        MeetingPayload p = new MeetingPayload("i", "Név \"x\"", "9 8", 7, 23, 59, 30, "en",
                Arrays.asList(LocalDate.of(2031, 1, 2), LocalDate.of(2030, 12, 31)));
        assertEquals(p, parseReminderJson(p.toJson()));
        // Renaming the language key makes parsing throw, so the key is required.
        assertThrows(JSONException.class, () -> parseReminderJson(p.toJson().replace("\"language\"", "\"l\"")));
        // Month 13 is not a valid date and also surfaces as JSONException.
        assertThrows(JSONException.class, () -> parseReminderJson(p.toJson().replace("2031-01-02", "2031-13-02")));
    }

    // Rule: scheduleNext's next occurrence (weekday wrap, time passed today, unsorted dates, alert not before now).
    @Test
    public void scheduleNextPicksNextOccurrence() {
        LocalDate today = LocalDate.now();
        // Noon yesterday gives yesterday's weekday, whose next start is six days from today.
        LocalDateTime noon = today.minusDays(1).atTime(12, 0);
        ReminderScheduler.scheduleNext(ctx, payload("wrap", noon), Long.MIN_VALUE);
        assertEquals(at(today.plusDays(6).atTime(12, 0)) - 15 * MIN, alarm("wrap", false).triggerAtTime);
        // Today's midnight has passed, so the next weekly start is seven days ahead.
        ReminderScheduler.scheduleNext(ctx, payload("passed", today.atStartOfDay()), Long.MIN_VALUE);
        assertEquals(at(today.plusDays(7).atStartOfDay()) - 15 * MIN, alarm("passed", false).triggerAtTime);
        // The dates are unsorted; the past one is skipped and the earliest future one, tomorrow,
        // is chosen over the weekday.
        ReminderScheduler.scheduleNext(ctx, payload("dates", noon, today.plusDays(3), today.minusDays(1), today.plusDays(1)),
                Long.MIN_VALUE);
        assertEquals(at(today.plusDays(1).atTime(12, 0)) - 15 * MIN, alarm("dates", false).triggerAtTime);
        LocalDateTime soon = minute(10);
        long before = System.currentTimeMillis();
        ReminderScheduler.scheduleNext(ctx, payload("soon", soon), Long.MIN_VALUE);
        ScheduledAlarm a = alarm("soon", false);
        // The alert would be five minutes in the past, so it is set to now, while startEpoch stays
        // the real start.
        assertTrue(a.triggerAtTime >= before && a.triggerAtTime <= System.currentTimeMillis());
        assertEquals(at(soon), shadowOf(a.operation).getSavedIntent().getLongExtra("startEpoch", 0));
    }
}
