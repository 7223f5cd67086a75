/*
 * Checks MainActivity's meeting-side channel calls under Robolectric: joining and opening the ZOOM
 * app, its store and settings pages, sealed credential storage, permission requests, diagnostics,
 * APK install checks, package-change notices and text sharing. JUnit builds a new instance for
 * each test, so each test gets its own DartSide and a freshly started activity. ok sends a call
 * and asserts a success reply, pending asserts that no reply has come yet, and started takes the
 * next activity the app launched. Launch checks therefore read each intent right after the call
 * that made it.
 */
package hu.alvavan.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import app.reminder.NativeRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MeetingToolsTest {
    private static final String ZOOM = "us.zoom.videomeetings";
    /**
     * Built as a field, so each test method's instance launches its own activity.
     */
    private final DartSide dart = new DartSide(null);

    /**
     * Arguments alternate key and value; an odd count reads past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * On failure the message holds the method name and the full reply text.
     */
    private Object ok(String method, Object arguments) {
        DartSide.Reply reply = dart.call(method, arguments);
        assertEquals(method + " " + reply, "success", reply.kind);
        return reply.value;
    }

    /**
     * For calls that wait on the user: after 100 ms the reply must still be missing, so the test
     * can answer the dialog or screen and then await it.
     */
    private DartSide.Reply pending(String method) {
        DartSide.Reply reply = dart.send(method, null);
        dart.settle(100);
        assertNull(method, reply.kind);
        return reply;
    }

    /**
     * Takes the next launch, or null when none is left, so launches are read in the order they
     * happened.
     */
    private Intent started() {
        return shadowOf(dart.activity).getNextStartedActivity();
    }

    /**
     * A positive startOffset puts the start in the future and a negative one in the past; the id
     * m1 ties the join to saved credentials.
     */
    private Object join(long startOffset) {
        return ok("joinMeeting", args("startEpoch", System.currentTimeMillis() + startOffset,
                "meetingId", "123 456 789", "id", "m1"));
    }

    // Job 1: joinMeeting opens the meeting only from 30 min before to 105 min after the start.
    @Test
    public void joinMeetingInsideWindowOnly() {
        // 29 min before the start is inside the window; with no saved link, the app's join link is
        // opened with the id's spaces removed.
        assertEquals(true, join(29 * 60_000L));
        Intent intent = started();
        assertEquals("zoomus://zoom.us/join?confno=123456789", intent.getDataString());
        assertEquals(ZOOM, intent.getPackage());
        // Once m1 has an invite link saved, joining opens that link instead.
        ok("saveCredentials", args("id", "m1", "passcode", "pw", "inviteUrl", "https://zoom.us/j/1?pwd=x"));
        assertEquals(true, join(-104 * 60_000L));
        assertEquals("https://zoom.us/j/1?pwd=x", started().getDataString());
        // 31 min before and 105 min after the start are outside the window, and a call without
        // startEpoch answers false too.
        assertEquals(false, join(31 * 60_000L));
        assertEquals(false, join(-105 * 60_000L));
        assertEquals(false, ok("joinMeeting", args("meetingId", "1", "id", "m1")));
        // None of the three refused calls launched anything.
        assertNull(started());
    }

    // Job 2: zoomAvailability and openZoomApp for a missing, an installed and a launchable Zoom app.
    @Test
    public void zoomAvailabilityAndOpenZoomApp() {
        Map<?, ?> missing = (Map<?, ?>) ok("zoomAvailability", null);
        // Even with nothing installed the answer has all six keys, and version is null.
        assertEquals(6, missing.size());
        assertEquals(false, missing.get("installed"));
        assertNull(missing.get("version"));
        assertEquals(false, ok("openZoomApp", null));
        PackageInfo info = new PackageInfo();
        info.packageName = ZOOM;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ZOOM;
        info.versionName = "6.1.0";
        // The version code is above the int range, so the long value has to survive the channel.
        info.setLongVersionCode(7_000_000_123L);
        info.firstInstallTime = 1_700_000_000_000L;
        PackageManager pm = dart.activity.getPackageManager();
        shadowOf(pm).installPackage(info);
        Map<?, ?> installed = (Map<?, ?>) ok("zoomAvailability", null);
        // Installed and enabled, but not launchable while no launcher activity resolves. Values
        // are read through Number, so an Integer or a Long decode compares the same.
        assertEquals(Arrays.asList(true, true, false, "6.1.0", 7_000_000_123L, 1_700_000_000_000L),
                Arrays.asList(installed.get("installed"), installed.get("enabled"), installed.get("launchable"),
                        installed.get("version"), ((Number) installed.get("versionCode")).longValue(),
                        ((Number) installed.get("installedAt")).longValue()));
        assertEquals(false, ok("openZoomApp", null));
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = ZOOM;
        launcher.activityInfo.name = ZOOM + ".Launcher";
        // A MAIN LAUNCHER resolver pinned to the package makes the app launchable.
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ZOOM), launcher);
        assertEquals(true, ((Map<?, ?>) ok("zoomAvailability", null)).get("launchable"));
        assertEquals(true, ok("openZoomApp", null));
        assertEquals(ZOOM, started().getComponent().getPackageName());
    }

    // Job 2: the store, download, test, browser test and settings launches start their intents.
    @Test
    public void zoomPageLaunches() {
        String[][] cases = {
            {"openZoomStore", "market://details?id=" + ZOOM},
            {"openZoomDownload", "https://zoom.us/download"},
            {"openZoomTest", "https://zoom.us/test"},
            {"openZoomBrowserTest", "https://zoom.us/test"},
            {"openZoomAppSettings", "package:" + ZOOM},
        };
        for (String[] c : cases) {
            // Each call answers true and starts one intent; both test methods open the same page.
            assertEquals(c[0], true, ok(c[0], null));
            Intent intent = started();
            assertEquals(c[0], c[1], intent.getDataString());
        }
    }

    // Job 3: saved credentials read back sealed, null after delete and for an unknown id.
    @Test
    public void credentialsRoundTrip() {
        ok("saveCredentials", args("id", "m1", "passcode", "secret1", "inviteUrl", "https://zoom.us/j/9"));
        ok("saveCredentials", args("id", "m2", "passcode", "secret2"));
        Map<String, Object> first = new HashMap<>();
        first.put("passcode", "secret1");
        first.put("inviteUrl", "https://zoom.us/j/9");
        assertEquals(first, ok("readCredentials", args("id", "m1")));
        Map<?, ?> second = (Map<?, ?>) ok("readCredentials", args("id", "m2"));
        assertEquals("secret2", second.get("passcode"));
        // A missing inviteUrl reads back as absent.
        assertNull(second.get("inviteUrl"));
        String stored = dart.activity.getSharedPreferences("secure_meeting_credentials", 0).getString("m1", "");
        // The raw stored value for m1 must not be empty, yet holds neither the passcode nor the
        // text zoom from the link in plain form.
        assertFalse(stored, stored.isEmpty() || stored.contains("secret1") || stored.contains("zoom"));
        ok("deleteCredentials", args("id", "m1"));
        // Both a deleted id and an id never saved answer success null.
        assertNull(ok("readCredentials", args("id", "m1")));
        assertNull(ok("readCredentials", args("id", "nobody")));
    }

    // Job 4: status follows the grants; requests wait for the dialog or settings result.
    @Test
    public void permissionStatusAndRequests() {
        // The shadow's exact-alarm flag drives exactAlarms; the other three fields keep the values
        // shown.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Map<String, Object> status = new HashMap<>();
        status.put("notifications", true);
        status.put("exactAlarms", true);
        status.put("fullScreen", false);
        status.put("reminderSound", true);
        assertEquals(status, ok("getPermissionStatus", null));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        status.put("exactAlarms", false);
        assertEquals(status, ok("getPermissionStatus", null));
        ShadowActivity activity = shadowOf(dart.activity);
        DartSide.Reply notifications = pending("requestNotifications");
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
        // Answering the request code the activity used, with the permission granted, completes the
        // pending call.
        dart.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("success", dart.await(notifications).kind);
        // Each opens a screen for a result; even a cancelled result with no data completes it with
        // success.
        for (String method : new String[] {"requestExactAlarms", "requestFullScreen", "requestReminderSound"}) {
            DartSide.Reply reply = pending(method);
            ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
            activity.receiveResult(screen.intent, 0, null);
            assertEquals(method, "success", dart.await(reply).kind);
        }
        DartSide.Reply interrupted = pending("requestReminderSound");
        // Destroying the activity while a request waits answers it with PERMISSION_INTERRUPTED.
        dart.controller.pause().stop().destroy();
        assertEquals("PERMISSION_INTERRUPTED", dart.await(interrupted).code);
    }

    // Job 5: only known codes are recorded, readDiagnostics answers them, a failure stores native_error.
    @Test
    public void diagnostics() throws Exception {
        ok("recordDiagnostic", args("code", "startup_failed"));
        // not_a_code is not a known code and leaves no entry.
        ok("recordDiagnostic", args("code", "not_a_code"));
        // A string where a number is expected makes the handler throw ClassCastException, which is
        // answered as NATIVE_ERROR and logged as native_error.
        DartSide.Reply failed = dart.call("joinMeeting", args("startEpoch", "soon"));
        assertEquals("NATIVE_ERROR", failed.code);
        assertEquals("ClassCastException", failed.message);
        JSONArray entries = new JSONArray((String) ok("readDiagnostics", null));
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            codes.add(entries.getJSONObject(i).getString("code"));
        }
        // build_started is logged when the activity starts, before the test's own entries.
        assertEquals(Arrays.asList("build_started", "startup_failed", "native_error"), codes);
    }

    // Job 6: verifyAndInstallApk opens the installer only for this app, the build, the signer and the SDK.
    @Test
    public void verifyAndInstallApk() throws Exception {
        PackageManager pm = dart.activity.getPackageManager();
        String own = dart.activity.getPackageName();
        File apk = new File(dart.activity.getCacheDir(), "update.apk");
        // The bytes only make the file exist; the package details come from the archive info the
        // shadow holds for this path.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        String path = apk.getPath();
        Signature ours = new Signature(new byte[] {10, 11});
        shadowOf(pm).getInternalMutablePackageInfo(own).signingInfo = signedBy(ours);
        // No archive info is known for the path yet, so the check fails.
        assertEquals(false, verify(path, 42, 21));
        PackageInfo archive = new PackageInfo();
        archive.packageName = own;
        archive.setLongVersionCode(42);
        archive.signingInfo = signedBy(ours);
        shadowOf(pm).setPackageArchiveInfo(path, archive);
        // Each mismatch alone fails: a missing path, expected build 41 against the archive's 42,
        // minSdk 36 where 21 passes, another signer, another package name.
        assertEquals(false, verify(path + ".missing", 42, 21));
        assertEquals(false, verify(path, 41, 21));
        assertEquals(false, verify(path, 42, 36));
        archive.signingInfo = signedBy(new Signature(new byte[] {12}));
        assertEquals(false, verify(path, 42, 21));
        archive.signingInfo = signedBy(ours);
        archive.packageName = ZOOM;
        assertEquals(false, verify(path, 42, 21));
        // None of the failed checks started the installer.
        assertNull(started());
        archive.packageName = own;
        assertEquals(true, verify(path, 42, 21));
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI under the app's own FileProvider authority.
        assertTrue(install.getDataString(), install.getDataString().startsWith("content://" + own + ".fileprovider/"));
    }

    private static SigningInfo signedBy(Signature signature) {
        SigningInfo info = new SigningInfo();
        // The shadow reports this single signature as the signer.
        shadowOf(info).setSignatures(new Signature[] {signature});
        return info;
    }

    private Object verify(String path, long build, int minSdk) {
        return ok("verifyAndInstallApk", args("path", path, "expectedBuild", build, "minSdk", minSdk));
    }

    // Job 7: Zoom installs and removals reach the Dart side; updates and other packages do not.
    @Test
    public void zoomPackageChanges() {
        // Broadcasts with EXTRA_REPLACING set, and broadcasts for another package, go out first
        // and must be ignored.
        String[] actions = {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED};
        for (String action : actions) {
            dart.activity.sendBroadcast(new Intent(action, Uri.parse("package:" + ZOOM))
                    .putExtra(Intent.EXTRA_REPLACING, true));
            dart.activity.sendBroadcast(new Intent(action, Uri.parse("package:com.example.other")));
        }
        for (String action : actions) {
            dart.activity.sendBroadcast(new Intent(action, Uri.parse("package:" + ZOOM)));
        }
        dart.settle(100);
        List<Object> sent = new ArrayList<>();
        for (NativeRequest call : dart.toDart) {
            assertEquals("zoomPackageChanged", call.method);
            sent.add(call.arguments);
        }
        // Exactly two zoomPackageChanged calls arrive, with the arguments false then true.
        assertEquals(Arrays.asList(false, true), sent);
    }

    // Job 8: shareRecommendation starts a text chooser; a missing required argument names the NPE.
    @Test
    public void shareRecommendationAndMissingArgument() {
        ok("shareRecommendation", args("text", "Try it", "title", "Share"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Only the wrapped send intent's type and text are checked; title is not.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals("Try it", send.getStringExtra(Intent.EXTRA_TEXT));
        // An empty map lacks cancelReminder's required key, so the reply names
        // NullPointerException.
        DartSide.Reply reply = dart.call("cancelReminder", args());
        assertEquals("NATIVE_ERROR", reply.code);
        assertEquals("NullPointerException", reply.message);
    }
}
