/*
 * Routes the platform channel's method calls to Android services and the app's helpers, and turns
 * key-event replies into a handled flag. As a CallHandler the delegate must be the MainActivity,
 * whose backupController, permissionHandler and shared preferences the branches use. As a
 * KeyResultListener the delegate is another NativeCallHandler whose own delegate is the
 * KeyEventCallback. Every branch either answers its CallResult directly or passes it on to a
 * helper, task or settings launch. Backup cipher and load work runs on the executor held in the
 * backup channel, and TaskRunnable carries the result there.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.datastore.CredentialStore;
import app.datastore.ShareChannel;
import app.meetings.MeetingHelper;

import channel.CallHandler;
import channel.KeyResultListener;

import hu.alvavan.connect.MainActivity;

import input.KeyEventCallback;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import channel.CallResult;

import tasks.TaskRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles the app's native method channel calls and key event replies. */
public final class NativeCallHandler implements CallHandler, KeyResultListener {
    /**
     * Its type depends on the role: a MainActivity for onMethodCall, a NativeCallHandler wrapping
     * a KeyEventCallback for onKeyResult. A wrong type fails with ClassCastException at the cast.
     */
    public final Object delegate;

    public NativeCallHandler(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onKeyResult(Object reply) {
        // There are two levels of delegation here: this handler's delegate is itself a
        // NativeCallHandler, and the callback is that handler's delegate.
        NativeCallHandler handler = (NativeCallHandler) delegate;
        // A null reply, or a JSON reply without a readable boolean handled field, reports false to
        // the callback. The JSONException is only logged.
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventCallback) handler.delegate).onHandled(handled);
    }

    @Override
    public void onMethodCall(NativeRequest call, CallResult result) {
        // The cast sits before the try, so a delegate that is not the MainActivity throws to the
        // caller instead of becoming a NATIVE_ERROR.
        MainActivity activity = (MainActivity) delegate;
        Object arguments = call.arguments;
        String method = call.method;
        ReminderScheduler scheduler = ReminderScheduler.INSTANCE;
        try {
            // Switches on the string's hash first and confirms with equals in each case, because
            // different strings can share a hash. A hash match whose text differs gets
            // notImplemented, the same answer as the default branch.
            switch (method.hashCode()) {
                // Both backup cipher calls share this body, and encrypt is chosen by the method
                // name. The CryptoTask runs on the channel's executor, so this branch returns at
                // once and TaskRunnable delivers the outcome to result.
                case -2034328145:
                case -1165986681: {
                    if (!method.equals("decryptBackup") && !method.equals("encryptBackup")) {
                        result.notImplemented();
                        break;
                    }
                    ShareChannel channel = activity.backupController;
                    Object bytes = call.argument("bytes");
                    // Calling getClass on a missing argument throws NullPointerException. The
                    // outer catch reports it as NATIVE_ERROR carrying that class name, and the
                    // same idiom marks every required argument below.
                    bytes.getClass();
                    Object password = call.argument("password");
                    password.getClass();
                    boolean encrypt = method.equals("encryptBackup");
                    CryptoTask cryptoTask = new CryptoTask(encrypt, (byte[]) bytes, (String) password);
                    ((ExecutorService) channel.key).execute(new TaskRunnable(cryptoTask, channel, result, 7));
                    break;
                }
                case -1761825426:
                    if (!method.equals("requestReminderSound")) {
                        result.notImplemented();
                        break;
                    }
                    activity.permissionHandler.requestReminderSound(result);
                    break;
                case -1598307919: {
                    if (!method.equals("joinMeeting")) {
                        result.notImplemented();
                        break;
                    }
                    // Any Number is accepted and widened to long epoch milliseconds. A missing
                    // startEpoch answers false without opening anything.
                    Number startEpoch = (Number) call.argument("startEpoch");
                    Long start = startEpoch != null ? startEpoch.longValue() : null;
                    boolean joined = true;
                    if (start != null) {
                        long startMillis = start;
                        // Example: with a start of 10:00, calls from exactly 09:30 up to just
                        // before 11:45 pass. A call at 11:45 itself answers false because the
                        // upper bound is exclusive.
                        long currentTimeMillis = System.currentTimeMillis();
                        // Joining is allowed from 30 minutes before until 105 minutes after the start.
                        if (currentTimeMillis >= startMillis - 1800000L
                                && currentTimeMillis < startMillis + 6300000L) {
                            // meetingId and id are required only inside the window, so an
                            // out-of-window call without them still answers false rather than an
                            // error. Inside the window, a false from openZoomMeeting also answers
                            // false.
                            Object meetingId = call.argument("meetingId");
                            meetingId.getClass();
                            Object id = call.argument("id");
                            id.getClass();
                            if (!MeetingHelper.openZoomMeeting(activity, (String) meetingId, (String) id)) {
                                joined = false;
                            }
                        } else {
                            joined = false;
                        }
                    } else {
                        joined = false;
                    }
                    result.success(joined);
                    break;
                }
                case -1199034826: {
                    if (!method.equals("readDiagnostics")) {
                        result.notImplemented();
                        break;
                    }
                    // The stored entries string is returned unparsed, and
                    // "[]" stands in when nothing has been recorded.
                    String entries = activity.getSharedPreferences("connect_diagnostics", Context.MODE_PRIVATE).getString("entries", "[]");
                    result.success(entries != null ? entries : "[]");
                    break;
                }
                case -1121871793: {
                    if (!method.equals("unsealInvitation")) {
                        result.notImplemented();
                        break;
                    }
                    // Both strings go to InviteCrypto.unseal, which returns the plaintext bytes. A
                    // GCM authentication failure there throws and is answered as NATIVE_ERROR.
                    Object ciphertext = call.argument("ciphertext");
                    ciphertext.getClass();
                    Object key = call.argument("key");
                    key.getClass();
                    result.success(InviteCrypto.unseal((String) ciphertext, (String) key));
                    break;
                }
                case -922395793: {
                    if (!method.equals("openZoomTest")) {
                        result.notImplemented();
                        break;
                    }
                    // The browser and settings launches share this shape. opened starts true and
                    // only a failing startActivity turns it false, for example when no activity
                    // handles the intent. NEW_TASK is added before the launch.
                    boolean opened = true;
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://zoom.us/test"));
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        opened = false;
                    }
                    result.success(opened);
                    break;
                }
                case -550301161:
                    if (!method.equals("getPermissionStatus")) {
                        result.notImplemented();
                        break;
                    }
                    result.success(activity.permissionHandler.permissionStatus());
                    break;
                case -440332671: {
                    if (!method.equals("shareBackup")) {
                        result.notImplemented();
                        break;
                    }
                    // result is passed on to shareBackup rather than answered here. title defaults to
                    // the empty string, while fileName is forwarded even when null.
                    ShareChannel channel = activity.backupController;
                    Object bytes = call.argument("bytes");
                    bytes.getClass();
                    String title = (String) call.argument("title");
                    channel.shareBackup((byte[]) bytes, title == null ? "" : title, (String) call.argument("fileName"), result);
                    break;
                }
                case -306867292: {
                    if (!method.equals("openZoomApp")) {
                        result.notImplemented();
                        break;
                    }
                    // Null when the Zoom package is missing or has no launch entry, and then the
                    // call answers false without trying to start anything.
                    Intent launchIntent = activity.getPackageManager()
                            .getLaunchIntentForPackage("us.zoom.videomeetings");
                    boolean launched = false;
                    if (launchIntent != null) {
                        boolean started = true;
                        try {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(launchIntent);
                        } catch (Exception e) {
                            started = false;
                        }
                        launched = started;
                    }
                    result.success(launched);
                    break;
                }
                case -169691258: {
                    if (!method.equals("readCredentials")) {
                        result.notImplemented();
                        break;
                    }
                    // Credentials are keyed by meeting id. A stored value that cannot be decrypted
                    // or parsed as JSON is treated like a missing one, and the call answers null.
                    SharedPreferences credentials = activity.getSharedPreferences("secure_meeting_credentials", Context.MODE_PRIVATE);
                    Object id = call.argument("id");
                    id.getClass();
                    String stored = credentials.getString((String) id, null);
                    JSONObject entry;
                    if (stored != null) {
                        try {
                            entry = new JSONObject(CredentialStore.decrypt(stored));
                        } catch (Exception e) {
                            entry = null;
                        }
                    } else {
                        entry = null;
                    }
                    Map values;
                    if (entry != null) {
                        // passcode defaults to the empty string. inviteUrl stays null both when
                        // the key is absent and when it holds JSON null, since isNull covers both
                        // cases.
                        Pair<String, String> passcode = new Pair<>("passcode", entry.optString("passcode", ""));
                        String inviteUrl = entry.isNull("inviteUrl") ? null : entry.getString("inviteUrl");
                        values = MapsKt.mapOf(passcode, new Pair<String, String>("inviteUrl", inviteUrl));
                    } else {
                        values = null;
                    }
                    result.success(values);
                    break;
                }
                case -156096340: {
                    if (!method.equals("openBackup")) {
                        result.notImplemented();
                        break;
                    }
                    ShareChannel channel = activity.backupController;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT")
                            .addCategory("android.intent.category.OPENABLE").setType("*/*");
                    // 5140 and 5141 are distinct request codes for the open and save pickers.
                    // result goes to launchForResult instead of being answered here, and no bytes are
                    // attached for opening.
                    channel.launchForResult(5140, result, null, intent);
                    break;
                }
                case 4664815: {
                    if (!method.equals("takeIncomingBackup")) {
                        result.notImplemented();
                        break;
                    }
                    ShareChannel channel = activity.backupController;
                    // removeFirst takes the front entry, so repeated calls drain the queue one
                    // backup at a time. An empty queue answers null at once.
                    ArrayDeque queue = (ArrayDeque) channel.extra;
                    Incoming incoming = (Incoming) (queue.isEmpty() ? null : queue.removeFirst());
                    if (incoming == null) {
                        result.success(null);
                        break;
                    }
                    // The load runs on the same executor and in the same TaskRunnable form as the
                    // cipher tasks.
                    LoadTask loadTask = new LoadTask(0, incoming, channel);
                    ((ExecutorService) channel.key).execute(new TaskRunnable(loadTask, channel, result, 7));
                    break;
                }
                case 154110326: {
                    if (!method.equals("sealInvitation")) {
                        result.notImplemented();
                        break;
                    }
                    // Answers with the map from InviteCrypto.seal, which holds the key and
                    // ciphertext as Base64 strings. Payloads over 12000 bytes or without the
                    // expected header are not sealed.
                    Object bytes = call.argument("bytes");
                    bytes.getClass();
                    result.success(InviteCrypto.seal((byte[]) bytes));
                    break;
                }
                case 161927143: {
                    if (!method.equals("openZoomAppSettings")) {
                        result.notImplemented();
                        break;
                    }
                    boolean opened = true;
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:us.zoom.videomeetings"));
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        opened = false;
                    }
                    result.success(opened);
                    break;
                }
                case 222124991: {
                    if (!method.equals("verifyAndInstallApk")) {
                        result.notImplemented();
                        break;
                    }
                    // expectedBuild and minSdk may arrive as any Number and are narrowed to long
                    // and int before they reach verifyAndInstallApk along with the path.
                    Object path = call.argument("path");
                    path.getClass();
                    Object expectedBuild = call.argument("expectedBuild");
                    expectedBuild.getClass();
                    long build = ((Number) expectedBuild).longValue();
                    Object minSdk = call.argument("minSdk");
                    minSdk.getClass();
                    result.success(MeetingHelper.verifyAndInstallApk(activity, (String) path, build,
                            ((Number) minSdk).intValue()));
                    break;
                }
                case 386964561: {
                    if (!method.equals("deleteCredentials")) {
                        result.notImplemented();
                        break;
                    }
                    SharedPreferences credentials = activity.getSharedPreferences("secure_meeting_credentials", Context.MODE_PRIVATE);
                    Object id = call.argument("id");
                    id.getClass();
                    // apply writes asynchronously, so success is sent without waiting for the
                    // write. Removing an id that was never stored changes nothing.
                    credentials.edit().remove((String) id).apply();
                    result.success(null);
                    break;
                }
                case 458133450: {
                    if (!method.equals("requestFullScreen")) {
                        result.notImplemented();
                        break;
                    }
                    // The permissionHandler's subject is the MainActivity used as the Context.
                    PermissionHandler permissionHandler = activity.permissionHandler;
                    Context context = permissionHandler.activity;
                    // Below API 34 no check is made and the call succeeds at once. From 34 on,
                    // only a missing full-screen-intent grant sends the user to this app's
                    // settings screen, and result is handed to launchSettings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            && !context.getSystemService(NotificationManager.class).canUseFullScreenIntent()) {
                        permissionHandler.launchSettings(result, new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                                Uri.parse("package:" + context.getPackageName())));
                        break;
                    }
                    result.success(null);
                    break;
                }
                case 476295833:
                    if (!method.equals("requestNotifications")) {
                        result.notImplemented();
                        break;
                    }
                    activity.permissionHandler.requestNotifications(result);
                    break;
                case 565268895: {
                    if (!method.equals("saveBackup")) {
                        result.notImplemented();
                        break;
                    }
                    ShareChannel channel = activity.backupController;
                    Object bytes = call.argument("bytes");
                    bytes.getClass();
                    byte[] backup = (byte[]) bytes;
                    // The size is validated before the create-document picker opens. The bytes
                    // then travel with the request under code 5141.
                    MeetingHelper.requireValidSize(backup);
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT")
                            .addCategory("android.intent.category.OPENABLE")
                            .setType("application/vnd.alvavan.connect.lsc")
                            .putExtra("android.intent.extra.TITLE", "AlvaVan-Connect.lsc");
                    channel.launchForResult(5141, result, backup, intent);
                    break;
                }
                case 670196242: {
                    if (!method.equals("requestExactAlarms")) {
                        result.notImplemented();
                        break;
                    }
                    PermissionHandler permissionHandler = activity.permissionHandler;
                    Context context = permissionHandler.activity;
                    // This follows the same pattern as requestFullScreen, with an API 31 threshold
                    // and the exact-alarm grant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && !context.getSystemService(AlarmManager.class).canScheduleExactAlarms()) {
                        permissionHandler.launchSettings(result, new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                Uri.parse("package:" + context.getPackageName())));
                        break;
                    }
                    result.success(null);
                    break;
                }
                case 722977611:
                    if (!method.equals("androidSdk")) {
                        result.notImplemented();
                        break;
                    }
                    result.success(Build.VERSION.SDK_INT);
                    break;
                case 1017620856: {
                    if (!method.equals("shareRecommendation")) {
                        result.notImplemented();
                        break;
                    }
                    // text defaults to the empty string, and a missing title reaches createChooser
                    // as null. This launch has no inner try, so a failing startActivity ends in
                    // the outer catch as NATIVE_ERROR.
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    String text = (String) call.argument("text");
                    if (text == null) {
                        text = "";
                    }
                    intent.putExtra("android.intent.extra.TEXT", text);
                    Intent chooser = Intent.createChooser(intent, (CharSequence) call.argument("title"));
                    activity.startActivity(chooser);
                    result.success(null);
                    break;
                }
                case 1162160073: {
                    if (!method.equals("scheduleTest")) {
                        result.notImplemented();
                        break;
                    }
                    String language = (String) call.argument("language");
                    if (language == null) {
                        // A missing language falls back to hu.
                        language = "hu";
                    }
                    ReminderScheduler.sendTestReminder(activity, language);
                    result.success(null);
                    break;
                }
                case 1240266615: {
                    if (!method.equals("rescheduleAll")) {
                        result.notImplemented();
                        break;
                    }
                    // Unlike the other branches, this one reads the raw arguments as a Map.
                    // Example: minutesBefore 10, language en and two meeting maps give two
                    // reminders, each parsed with 10 and en. If meetings is absent or not a List,
                    // syncReminders receives EmptyList.
                    Map settings = (Map) arguments;
                    Object minutesBefore = settings.get("minutesBefore");
                    minutesBefore.getClass();
                    int minutes = ((Number) minutesBefore).intValue();
                    Object languageValue = settings.get("language");
                    languageValue.getClass();
                    String language = (String) languageValue;
                    Object meetings = settings.get("meetings");
                    Iterable iterable = meetings instanceof List ? (List) meetings : null;
                    List reminders = null;
                    if (iterable != null) {
                        // The capacity falls back to 10 when the size is unknown. A null element
                        // fails at getClass and aborts the call before syncReminders runs, so
                        // nothing is synced.
                        List parsed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                        for (Object meeting : iterable) {
                            meeting.getClass();
                            parsed.add(MeetingHelper.parseReminderMap((Map) meeting, minutes, language));
                        }
                        reminders = parsed;
                    }
                    scheduler.syncReminders(activity, reminders == null ? EmptyList.INSTANCE : reminders);
                    result.success(null);
                    break;
                }
                case 1470021028:
                    if (!method.equals("openZoomStore")) {
                        result.notImplemented();
                        break;
                    }
                    result.success(MeetingHelper.openZoomStorePage(activity));
                    break;
                case 1499264605: {
                    if (!method.equals("openZoomBrowserTest")) {
                        result.notImplemented();
                        break;
                    }
                    Uri uri = Uri.parse("https://zoom.us/test");
                    result.success(MeetingHelper.openUriInBrowser(activity, uri));
                    break;
                }
                case 1528476376: {
                    if (!method.equals("recordDiagnostic")) {
                        result.notImplemented();
                        break;
                    }
                    // Only codes listed in ConnectDiagnostics.errorCodes are recorded. An unknown or
                    // missing code is dropped silently, and the call still answers success.
                    String code = (String) call.argument("code");
                    if (code != null) {
                        ConnectDiagnostics diagnostics = ConnectDiagnostics.INSTANCE;
                        if (ConnectDiagnostics.errorCodes.contains(code)) {
                            diagnostics.recordEntry(activity, code);
                        }
                    }
                    result.success(null);
                    break;
                }
                case 1620650213: {
                    if (!method.equals("openZoomDownload")) {
                        result.notImplemented();
                        break;
                    }
                    boolean opened = true;
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse("https://zoom.us/download"));
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        opened = false;
                    }
                    result.success(opened);
                    break;
                }
                case 1622681919: {
                    if (!method.equals("saveCredentials")) {
                        result.notImplemented();
                        break;
                    }
                    Object id = call.argument("id");
                    id.getClass();
                    CredentialStore credentialStore = new CredentialStore(activity);
                    // passcode defaults to the empty string, while inviteUrl is passed as is and
                    // may be null. readCredentials later restores it through
                    // CredentialStore.decrypt.
                    String passcode = (String) call.argument("passcode");
                    if (passcode == null) {
                        passcode = "";
                    }
                    credentialStore.save((String) id, passcode, (String) call.argument("inviteUrl"));
                    result.success(null);
                    break;
                }
                case 1845115148: {
                    if (!method.equals("cancelReminder")) {
                        result.notImplemented();
                        break;
                    }
                    Object id = call.argument("id");
                    id.getClass();
                    // Only id is required. The answer is null success once cancelReminder returns.
                    scheduler.cancelReminder(activity, (String) id);
                    result.success(null);
                    break;
                }
                case 1896034345:
                    if (!method.equals("scheduleReminder")) {
                        result.notImplemented();
                        break;
                    }
                    // A single reminder always uses 15 minutes and hu, while rescheduleAll takes
                    // both values from its caller.
                    arguments.getClass();
                    scheduler.schedule(activity, MeetingHelper.parseReminderMap((Map) arguments, 15, "hu"));
                    result.success(null);
                    break;
                case 1937139918:
                    if (!method.equals("zoomAvailability")) {
                        result.notImplemented();
                        break;
                    }
                    result.success(MeetingHelper.getZoomAppInfo(activity).toMap());
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception exception) {
            // Every exception from a branch lands here. A native_error diagnostic is stored, and
            // the caller receives only the exception's simple class name, never its message.
            ConnectDiagnostics.INSTANCE.recordEntry(activity, "native_error");
            result.error("NATIVE_ERROR", exception.getClass().getSimpleName(), null);
        }
    }
}
