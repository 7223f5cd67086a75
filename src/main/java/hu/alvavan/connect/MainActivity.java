/*
 * Main screen that wires a ShareChannel used as backup controller (single-thread executor plus
 * incoming-file queue), a PermissionHandler and a receiver for package changes. Launch and new intents
 * pass through handleIntent, which tries to pull a shared backup URI out of the intent and, on
 * success, sends "incomingBackupReady" over messageChannel. Picker results are matched to the
 * controller's pending PickerResult by request code and either answered with null or turned into a
 * WriteBytesTask on the executor. onDestroy answers any outstanding permission or backup callback
 * with an error and then shuts the executor down, which ends the executor created in the
 * constructor.
 */
package hu.alvavan.connect;

import app.datastore.ShareChannel;

import app.reminder.ConnectDiagnostics;
import app.reminder.NativeCallHandler;
import app.reminder.PackageEventReceiver;
import app.reminder.PermissionHandler;
import app.reminder.PickerResult;
import app.reminder.ReminderScheduler;
import app.reminder.WriteBytesTask;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.channel.Messenger;

import channel.CallResult;

import compat.PackageVersion;

import host.HostActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import permissions.PermissionRequest;

import kotlin.collections.ArrayDeque;

import tasks.TaskRunnable;

import util.ReceiverCompat;

public final class MainActivity extends HostActivity {
    /**
     * Set by configureMessenger when the host starts. handleIntent only sends its notice when it
     * is set, and onDestroy clears it.
     */
    public ShareChannel messageChannel;
    public final ShareChannel backupController;
    public final PermissionHandler permissionHandler;
    public final PackageEventReceiver packageChangeReceiver;

    public MainActivity() {
        // The controller's fields are filled in directly here. Its executor has one thread, so
        // backup writes run one at a time in the order they were submitted.
        ShareChannel controller = new ShareChannel();
        controller.owner = this;
        controller.key = Executors.newSingleThreadExecutor();
        controller.extra = new ArrayDeque();
        backupController = controller;
        permissionHandler = new PermissionHandler(this);
        packageChangeReceiver = new PackageEventReceiver(this, 0);
    }

    /** The app's start: opens the method channel and routes its calls to NativeCallHandler. */
    @Override
    public void configureMessenger(Messenger messenger) {
        messageChannel = new ShareChannel(messenger, "hu.alvavan.connect/native");
        messageChannel.setMethodCallHandler(new NativeCallHandler(this));
    }

    public final void handleIntent(Intent intent) {
        boolean imported;
        try {
            // Any Throwable from extraction is recorded as "backup_import_failed" and counts as no
            // import, so a malformed shared intent never reaches messageChannel.
            imported = backupController.queueIncoming(intent);
        } catch (Throwable th) {
            ConnectDiagnostics.INSTANCE.recordEntry(this, "backup_import_failed");
            imported = false;
        }
        if (imported) {
            ShareChannel channel = this.messageChannel;
            if (channel != null) {
                channel.invokeMethod("incomingBackupReady", null, null);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker can return a null Intent, which leaves uri null and takes the
        // null-answer branch below.
        Uri uri = data != null ? data.getData() : null;
        PickerResult pendingResult = (PickerResult) backupController.payload;
        // Only a result whose request code matches the pending picker request is consumed here.
        // Any other code is left to the permission handler.
        if (pendingResult != null && pendingResult.code == requestCode) {
            CallResult result = pendingResult.result;
            // Pending is cleared before the callback is answered, so onDestroy cannot answer the
            // same request a second time with BACKUP_ERROR.
            backupController.payload = null;
            // Any result code other than RESULT_OK, or a missing URI (for example when
            // the user backs out), answers the caller with null.
            if (!(resultCode == RESULT_OK && uri != null)) {
                result.success(null);
            } else {
                // Writing to the chosen URI runs on the controller's single-thread executor rather
                // than the UI thread. TaskRunnable receives the task, the controller, the caller's
                // callback and code 7.
                WriteBytesTask task = new WriteBytesTask(pendingResult, backupController, uri);
                ((ExecutorService) backupController.key).execute(new TaskRunnable(task, backupController, result, 7));
            }
        }
        // Every activity result is also offered to the permission handler, whether or not it
        // matched the picker request.
        permissionHandler.onRequestCodeResult(requestCode);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locking ConnectDiagnostics.INSTANCE keeps this read-append-write of
        // "connect_diagnostics" from interleaving with other code that holds the same lock.
        synchronized (ConnectDiagnostics.INSTANCE) {
            try {
                SharedPreferences saved = getSharedPreferences("connect_diagnostics", MODE_PRIVATE);
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                long versionCode;
                // longVersionCode only exists from API 28. Older releases use the int versionCode
                // field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = PackageVersion.longVersionCode(packageInfo);
                } else {
                    versionCode = packageInfo.versionCode;
                }
                long lastBuild = saved.getLong("last_build", -1L);
                // The -1 default makes the first launch always log. After that, "build_started" is
                // appended only when the version changes: stored 41 and installed 42 appends an
                // entry and stores 42, and the next launch of 42 skips this block.
                if (lastBuild != versionCode) {
                    String entries = ConnectDiagnostics.appendEntry(
                            saved.getString("entries", null),
                            "build_started",
                            versionCode
                    );
                    saved.edit()
                            .putLong("last_build", versionCode)
                            .putString("entries", entries)
                            .apply();

                }
            } catch (Throwable th) {
                // Recording the build is best-effort.
            }
        }

        // After a recreation such as rotation, the launch intent was already handled, so skipping
        // it here avoids importing the same backup twice.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
        // Package broadcasts carry a package: data URI, and without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        ReceiverCompat.register(this, packageChangeReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHandler.onRequestCodeResult(requestCode);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every return to the foreground reschedules all reminders, not only on first launch.
        ReminderScheduler.INSTANCE.rescheduleAll(this);
    }

    @Override
    public final void onDestroy() {
        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(this.packageChangeReceiver);
        this.messageChannel = null;
        PermissionRequest permissionRequest = this.permissionHandler.pending;
        if (permissionRequest != null) {
            CallResult callback = permissionRequest.callback;
            if (callback != null) {
                // Callers waiting on an unfinished permission request get an error instead of
                // never hearing back.
                callback.error("PERMISSION_INTERRUPTED", null, null);
            }
        }
        this.permissionHandler.pending = null;
        PickerResult backupRequest = (PickerResult) this.backupController.payload;
        if (backupRequest != null) {
            backupRequest.result.error("BACKUP_ERROR", null, null);
        }
        this.backupController.payload = null;
        ((ExecutorService) this.backupController.key).shutdown();
        super.onDestroy();
    }
}
