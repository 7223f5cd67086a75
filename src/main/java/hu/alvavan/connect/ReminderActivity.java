/*
 * Full-screen reminder for one meeting, shown over the lock screen, that turns the screen on.
 * onCreate loads the MeetingPayload named by the intent's "id" (with optional "testLanguage"). It
 * closes at once if there is no payload or the start is more than 105 minutes past, and otherwise
 * builds the layout in code. refreshRunnable runs once at the end of onCreate and is removed from
 * the main-thread handler in onDestroy. For the full-screen reminder action, onResume starts a
 * one-time pulsing background, keep-screen-on and vibration, posts stopRunnable 24 seconds later,
 * and onPause ends all of it via stopReminderEffects. Joining goes through
 * dismissKeyguardIfNeeded, then showReminder, and both accept only the span from 30 minutes before
 * to 105 minutes after the start.
 */
package hu.alvavan.connect;

import app.meetings.MeetingHelper;

import app.reminder.BackgroundColorListener;
import app.reminder.DispatchRunnable;
import app.reminder.KeyguardDismissHandler;
import app.reminder.LockScreenFlags;
import app.reminder.MeetingPayload;
import app.reminder.PlatformCompat;
import app.reminder.ReminderTask;
import app.reminder.ReminderClickListener;
import app.reminder.ReminderScheduler;
import app.reminder.ReminderTexts;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.jvm.functions.Function0;

import refresh.RefreshRunnable;

import util.StringUtils;

/** Full-screen green meeting reminder shown over the lock screen. */
public final class ReminderActivity extends Activity {
    /**
     * Base background, also used for the primary button's text and icon tint so they match the
     * screen.
     */
    public static final int BG_COLOR = Color.rgb(7, 63, 52);
    /**
     * The animator in onResume swings between BG_COLOR and this color.
     */
    public static final int PULSE_COLOR = Color.rgb(14, 106, 81);
    /**
     * Bound to the main looper, so stopRunnable and refreshRunnable run on the UI thread where
     * they may touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DispatchRunnable stopRunnable = new DispatchRunnable(1, this);
    public final RefreshRunnable refreshRunnable = new RefreshRunnable(this, 2);
    public ScrollView rootView;
    public TextView countdownView;
    public Button joinButton;
    /**
     * Null until onCreate loads it. dismissKeyguardIfNeeded and showReminder dereference it, so
     * they rely on onCreate having got past its early returns.
     */
    public MeetingPayload payload;
    /**
     * Meeting start in epoch milliseconds. It falls back to the moment onCreate ran when the extra
     * is missing.
     */
    public long startEpoch;
    /**
     * Set only after hasVibrator succeeds, so stopReminderEffects cancels only a vibration that
     * was actually started.
     */
    public Vibrator vibrator;
    public ValueAnimator colorAnimator;
    /**
     * Never reset, so the pulse and vibration start at most once per activity instance. After
     * onPause stops them, a later resume does not restart them.
     */
    public boolean animationStarted;
    /**
     * True while a keyguard dismissal or join attempt is under way. It blocks repeated attempts
     * and is cleared whenever showReminder gives up.
     */
    public boolean dismissPending;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27 the LockScreenFlags helpers are used. Older releases get the
        // show-when-locked and turn-screen-on window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenFlags.showOverLockScreen(this);
            LockScreenFlags.turnScreenOn(this);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        String id = getIntent().getStringExtra("id");
        // Without an id there is no payload to load, so the activity closes immediately.
        if (id == null) {
            finish();
            return;
        }
        String testLanguage = getIntent().getStringExtra("testLanguage");
        payload = ReminderScheduler.loadPayload(this, id, testLanguage);
        if (payload == null) {
            finish();
            return;
        }
        startEpoch = getIntent().getLongExtra("startEpoch", System.currentTimeMillis());
        // With a start at 10:00, the end is 11:45. From then on, the notification tagged
        // payload.id with id 0 is cancelled and nothing is shown.
        long endEpoch = startEpoch + 105 * 60_000L;
        if (endEpoch <= System.currentTimeMillis()) {
            getSystemService(NotificationManager.class).cancel(payload.id, 0);
            finish();
            return;
        }

        // All button labels and the join-failure toast come from the payload's language.
        ReminderTexts strings = MeetingHelper.getReminderStrings(payload.language);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dpToPx(24), dpToPx(28), dpToPx(24), dpToPx(24));

        TextView appName = createTextView(
                "AlvaVan Connect",
                22,
                Color.WHITE
        );
        root.addView(appName);

        TextView personName = createTextView(
                payload.name,
                28,
                Color.WHITE
        );
        applyTopMargin(personName, 20);
        root.addView(personName);

        // With no meeting id there is no join button, and joinButton stays null.
        if (!StringUtils.isNullOrBlank(payload.meetingId)) {
            joinButton = createButton(strings.join, true, new ReminderTask(this, 2));
            applyTopMargin(joinButton, 22);
            root.addView(joinButton);
        }

        // Starts with empty text. Nothing in onCreate writes a countdown into it directly.
        countdownView = createTextView(
                "",
                24,
                Color.rgb(255, 212, 93)
        );
        applyTopMargin(countdownView, 16);
        root.addView(countdownView);

        // Snoozing is only offered while the start is more than five minutes away.
        if (!StringUtils.isNullOrBlank(payload.meetingId)
                && (startEpoch - System.currentTimeMillis()) > 5 * 60_000L) {
            // Start 10:00 opened at 9:54 is 6 minutes away, so snooze appears. Opened at 9:56 it
            // is 4 minutes away and is left out.
            Button snooze = createButton(strings.snooze, false, new ReminderTask(this, 0));
            applyTopMargin(snooze, 12);
            root.addView(snooze);
        }

        // Dismiss is always offered, whatever the meeting id or time.
        Button dismiss = createButton(strings.dismiss, false, new ReminderTask(this, 1));
        applyTopMargin(dismiss, 8);
        root.addView(dismiss);

        rootView = new ScrollView(this);
        // Fill-viewport stretches short content to the full screen height. The ScrollView still
        // scrolls when larger text makes the content taller than the screen.
        rootView.setFillViewport(true);
        rootView.setBackgroundColor(BG_COLOR);
        rootView.addView(root, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.WRAP_CONTENT
        ));
        setContentView(rootView);
        // Runs once right away, on the main thread, after the content view is set.
        refreshRunnable.run();

        // A JOIN intent goes straight into the join flow instead of waiting for a tap.
        if ("JOIN".equals(getIntent().getAction())) {
            dismissKeyguardIfNeeded();
        }
    }

    public final void dismissKeyguardIfNeeded() {
        // Returns early if a join is already under way or there is no meeting to open.
        if (dismissPending || StringUtils.isNullOrBlank(payload.meetingId)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Joining is possible from 30 minutes before the start until 105 minutes after it.
        if (now < startEpoch - 30 * 60_000L || now >= startEpoch + 105 * 60_000L) {
            return;
        }
        // Set before requesting the dismissal so repeated taps cannot stack up keyguard requests.
        dismissPending = true;
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        if (keyguard.isKeyguardLocked()) {
            keyguard.requestDismissKeyguard(this, new KeyguardDismissHandler(this));
        } else {
            // With no keyguard showing, the meeting is opened right away.
            showReminder();
        }
    }

    public final void showReminder() {
        long now = System.currentTimeMillis();
        // Re-checked because time can pass while the user unlocks. Leaving the span clears
        // dismissPending without opening anything.
        if (now < startEpoch - 30 * 60_000L || now >= startEpoch + 105 * 60_000L) {
            dismissPending = false;
            return;
        }
        // On success the notification is cancelled and the screen closes. On failure the flag is
        // cleared so the user can try again after the toast.
        if (MeetingHelper.openZoomMeeting(this, payload.meetingId, payload.id)) {
            getSystemService(NotificationManager.class).cancel(payload.id, 0);
            finish();
        } else {
            dismissPending = false;
            Toast.makeText(
                    this,
                    MeetingHelper.getReminderStrings(payload.language).joinFailed,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // rootView is null when onCreate returned early. Effects also start only for the
        // full-screen reminder action, and only once.
        if (rootView == null
                || !"hu.alvavan.connect.FULL_SCREEN_REMINDER".equals(getIntent().getAction())
                || animationStarted) {
            return;
        }
        animationStarted = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // When system animations are off, the background is set to the pulse color once instead of
        // animating.
        if (ValueAnimator.areAnimatorsEnabled()) {
            ValueAnimator animator = ValueAnimator.ofArgb(BG_COLOR, PULSE_COLOR);
            animator.setDuration(1400);
            // REVERSE with INFINITE repeats goes 1.4 s to PULSE_COLOR and 1.4 s back, without end,
            // until cancelled.
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new BackgroundColorListener(rootView));
            animator.start();
            colorAnimator = animator;
        } else {
            rootView.setBackgroundColor(PULSE_COLOR);
        }
        // stopRunnable is due 24 seconds after the effects begin. stopReminderEffects removes it
        // if the activity pauses first.
        handler.postDelayed(stopRunnable, 24_000L);
        try {
            startVibration();
        } catch (Throwable th) {
            // Vibration is optional.
        }
    }

    @Override
    public final void onPause() {
        // Effects end whenever the activity leaves the foreground, and because animationStarted
        // stays true they do not come back.
        stopReminderEffects();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Drops any refreshRunnable still queued so it cannot run against a destroyed activity.
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    public final void stopReminderEffects() {
        // Can run more than once: the animator and vibrator are null-checked and then nulled, and
        // clearing an unset window flag changes nothing.
        handler.removeCallbacks(stopRunnable);
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        colorAnimator = null;
        if (rootView != null) {
            // A cancelled animator leaves its last interpolated color, so the base color is put
            // back explicitly.
            rootView.setBackgroundColor(BG_COLOR);
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        vibrator = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final float getTextScale() {
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        float percent = 100f;
        // The stored value may be any Number type, so it is read through Number. A missing or
        // non-numeric value keeps 100.
        Object value = prefs.getAll().get("flutter.text_size_percent");
        if (value instanceof Number) {
            percent = ((Number) value).floatValue();
        }
        float scale = percent / 100f;
        // setTextSize in sp already applies the system fontScale, so it is divided out and the
        // result never drops below 1. For example, 150 percent at fontScale 1.0 gives 1.5, 130
        // percent at 1.3 gives 1.0, and 80 percent gives 1.
        return Math.max(1f, scale / getResources().getConfiguration().fontScale);
    }

    public final int dpToPx(int dp) {
        // The cast truncates: 18 dp at density 2.625 is 47.25, which becomes 47 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public final void applyTopMargin(TextView button, int dp) {
        ViewGroup.LayoutParams current = button.getLayoutParams();
        // Width and height are kept, defaulting to MATCH_PARENT and WRAP_CONTENT when no params
        // are set. Any other margins are dropped. Buttons also pass through here because Button is
        // a TextView.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                current != null ? current.width : LinearLayout.LayoutParams.MATCH_PARENT,
                current != null ? current.height : LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dpToPx(dp);
        button.setLayoutParams(params);
    }

    public final TextView createTextView(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        // Sizes are in sp, scaled by getTextScale: 22 at scale 1.5 becomes 33 sp.
        view.setTextSize(size * getTextScale());
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    public final Button createButton(String text, boolean primary, Function0 onClick) {
        Button button = new Button(this);
        button.setText(text);
        // Primary gets 20 sp and an 82 dp minimum height, secondary gets 17 sp and 58 dp, both
        // multiplied by the text scale where noted.
        button.setTextSize((primary ? 20 : 17) * getTextScale());
        button.setAllCaps(false);
        button.setMinHeight(dpToPx(primary ? 82 : 58));
        button.setTextColor(primary ? BG_COLOR : Color.WHITE);
        if (primary) {
            Drawable joinIcon = getDrawable(R.drawable.ic_join);
            // mutate gives this button its own drawable state, so tinting it does not tint other
            // uses of ic_join.
            Drawable tinted = joinIcon != null ? joinIcon.mutate() : null;
            if (tinted != null) {
                tinted.setTint(BG_COLOR);
            }
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(tinted, null, null, null);
            button.setPaddingRelative(dpToPx(18), dpToPx(12), dpToPx(18), dpToPx(12));
            button.setCompoundDrawablePadding(dpToPx(8));
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPx(18));
        if (primary) {
            // Primary is a filled yellow pill. Others are transparent with a 2 dp mint outline.
            background.setColor(Color.rgb(255, 212, 93));
        } else {
            background.setColor(Color.TRANSPARENT);
            background.setStroke(dpToPx(2), Color.rgb(139, 224, 201));
        }
        button.setBackground(background);
        // The Function0 is wrapped in a ReminderClickListener for the click.
        button.setOnClickListener(new ReminderClickListener(onClick));
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        return button;
    }

    public final void startVibration() {
        // From API 31 the default vibrator comes from VibratorManager. Earlier releases use the
        // Vibrator service directly.
        Vibrator manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? getSystemService(VibratorManager.class).getDefaultVibrator()
                : getSystemService(Vibrator.class);
        if (!manager.hasVibrator()) {
            return;
        }
        // Timings alternate off and on starting with off, giving three double buzzes of 450 ms
        // with 2.3 s gaps, about 8 s in total. -1 means the pattern plays once.
        VibrationEffect effect = VibrationEffect.createWaveform(
                new long[] {0, 450, 250, 450, 2300, 450, 250, 450, 2300, 450, 250, 450},
                -1
        );
        vibrator = manager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the attributes come from PlatformCompat. Older releases mark the
            // vibration as an alarm through AudioAttributes.
            manager.vibrate(effect, PlatformCompat.vibrationAttributes());
        } else {
            manager.vibrate(
                    effect,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build()
            );
        }
    }
}
