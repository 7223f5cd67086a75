/*
 * Runs a backup task on the backup executor and carries its outcome back to the main thread: the
 * task's value through ActionRunnable kind 0, any failure as BACKUP_ERROR through DispatchRunnable
 * kind 0. The channel's owner is the activity whose UI thread gets the answer.
 */
package tasks;

import android.app.Activity;
import android.util.Log;

import app.datastore.ShareChannel;
import app.reminder.ActionRunnable;
import app.reminder.DispatchRunnable;

import channel.CallResult;

import kotlin.jvm.functions.Function0;

public final class TaskRunnable implements Runnable {
    public final Function0 task;
    public final ShareChannel channel;
    public final CallResult result;
    public final int kind;

    public TaskRunnable(Function0 task, ShareChannel channel, CallResult result, int kind) {
        this.task = task;
        this.channel = channel;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Runnable answer;
        try {
            answer = new ActionRunnable(0, result, task.invoke());
        } catch (Throwable th) {
            Log.w("TaskRunnable", "Backup task failed", th);
            answer = new DispatchRunnable(0, result);
        }
        ((Activity) channel.owner).runOnUiThread(answer);
    }
}
