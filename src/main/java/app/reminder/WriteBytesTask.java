/*
 * Runs as a no-argument task. It writes a picked byte array to a content URI through the
 * activity's ContentResolver or, when no bytes were picked, returns what ShareChannel.readBackup
 * reads from that URI. Any failure, checked or not, propagates from invoke.
 */
package app.reminder;

import android.net.Uri;

import app.datastore.ShareChannel;

import app.meetings.MeetingHelper;

import hu.alvavan.connect.MainActivity;

import java.io.OutputStream;

import kotlin.jvm.functions.Function0;

import util.Preconditions;

public final class WriteBytesTask implements Function0 {
    public final PickerResult data;
    public final ShareChannel resolver;
    public final Uri uri;

    public WriteBytesTask(PickerResult pickerResult, ShareChannel shareChannel, Uri uri) {
        this.data = pickerResult;
        this.resolver = shareChannel;
        this.uri = uri;
    }

    // Writes the picked bytes to the uri, or reads the uri when there is nothing to write.
    @Override
    public final Object invoke() {
        try {
            byte[] content = this.data.bytes;
            if (content == null) {
                return this.resolver.readBackup(this.uri);
            }
            // The resolver's owner must be a MainActivity. The "wt" mode opens for writing and
            // truncates, so old content longer than the new bytes does not remain.
            OutputStream stream = ((MainActivity) this.resolver.owner).getContentResolver().openOutputStream(this.uri, "wt");
            if (stream != null) {
                try {
                    stream.write(content);
                } catch (Throwable th) {
                    // When the write fails, the stream is closed through closeWithSuppressed and
                    // the original throwable is rethrown.
                    try {
                        throw th;
                    } finally {
                        MeetingHelper.closeWithSuppressed(stream, th);
                    }
                }
                stream.close();
                return Boolean.TRUE;
            }
            Preconditions.failNotNull("Required value was null.");
            return null;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
