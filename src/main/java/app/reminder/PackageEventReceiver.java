/*
 * Handles broadcasts in one of two ways, chosen by mode. In mode 0 the activity must be the
 * MainActivity, and Zoom package installs and removals are forwarded over its message channel. Any
 * other mode treats the activity as a WebViewActivity and finishes it when the close action
 * arrives.
 */
package app.reminder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import hu.alvavan.connect.MainActivity;

import app.datastore.ShareChannel;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugins.urllauncher.WebViewActivity;

/** Reports Zoom package changes to MainActivity (mode 0) or closes a WebViewActivity on request. */
public final class PackageEventReceiver extends BroadcastReceiver {
    public final int mode;
    public final Activity activity;

    public PackageEventReceiver(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (mode == 0) {
            Uri data = intent.getData();
            // The removal and add broadcasts of a package update carry the replacing extra and are
            // skipped, so only real installs and uninstalls are reported.
            if (Intrinsics.areEqual(data != null ? data.getSchemeSpecificPart() : null, "us.zoom.videomeetings"))
                if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_REMOVED") || !intent.getBooleanExtra("android.intent.extra.REPLACING", false))
                    if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_ADDED") || !intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {

                        ShareChannel channel = ((MainActivity) activity).messageChannel;

                        if (channel != null) {
                            // The argument is true for a removal and false otherwise. A null
                            // channel drops the event.
                            channel.invokeMethod("zoomPackageChanged",
                                    Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_REMOVED"), null);
                        }

                    }
        } else {
            if (Intrinsics.areEqual(intent.getAction(), "close action"))
                ((WebViewActivity) activity).finish();
        }
    }
}
