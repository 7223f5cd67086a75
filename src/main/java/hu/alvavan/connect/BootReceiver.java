/*
 * Hands every received broadcast to an ActionRunnable built with code 1, run on a fresh thread and
 * given the PendingResult from goAsync.
 */
package hu.alvavan.connect;

import app.reminder.ActionRunnable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Does its boot work on a background thread while the broadcast is kept alive. */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        PendingResult pendingResult = goAsync();
        new Thread(new ActionRunnable(1, context, pendingResult)).start();
    }
}
