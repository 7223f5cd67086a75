/*
 * Runs one of two loads chosen by kind. Kind 0 turns an incoming share into a result built from
 * two keyed entries: plain content is read as bytes, while invitation links are checked and yield
 * either a short token or decoded token bytes. Any other kind takes a Context from first and
 * returns the data store file for the shared preferences, ignoring second.
 */
package app.reminder;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import app.datastore.ShareChannel;

import java.io.File;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import util.Preconditions;

public final class LoadTask implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public LoadTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                Incoming incoming = (Incoming) this.first;
                ShareChannel resolver = (ShareChannel) this.second;
                // Content that is not an invitation skips every link check and is read whole
                // through the resolver.
                if (!incoming.invitation) {
                    Pair[] pairArr = new Pair[2];
                    Pair pair = new Pair("bytes", resolver.readBackup(incoming.uri));
                    pairArr[0] = pair;
                    Pair pair2 = new Pair("invitation", Boolean.FALSE);
                    pairArr[1] = pair2;
                    return MapsKt.mapOf(pairArr);
                }
                Uri uri = incoming.uri;
                if (!InviteCrypto.isInviteUri(uri)) {
                    Preconditions.failRequirement("Failed requirement.");
                    return null;
                }
                // Invitation data is in the fragment of https links and in the "data" parameter otherwise.
                String value;
                if (!Intrinsics.areEqual(uri.getScheme(), "https")) {
                    value = uri.getQueryParameter("data");
                } else {
                    value = uri.getFragment();
                }
                if (value != null) {
                    // The short-token pattern is tried first, so a value matching both patterns is
                    // returned as text and not decoded.
                    if (InviteCrypto.INVITE_PATTERN.toPattern().matcher(value).matches()) {
                        Pair[] pairArr2 = new Pair[2];
                        Pair pair3 = new Pair("shortToken", value);
                        pairArr2[0] = pair3;
                        Pair pair4 = new Pair("invitation", Boolean.TRUE);
                        pairArr2[1] = pair4;
                        return MapsKt.mapOf(pairArr2);
                    }
                    if (InviteCrypto.TOKEN_PATTERN.toPattern().matcher(value).matches()) {
                        // Only token values are decoded, and checkHeader runs on the decoded bytes
                        // before they are returned.
                        byte[] bytes = Base64.decode(value, 11);
                        InviteCrypto.checkHeader(bytes);
                        Pair[] pairArr3 = new Pair[2];
                        Pair pair5 = new Pair("bytes", bytes);
                        pairArr3[0] = pair5;
                        Pair pair6 = new Pair("invitation", Boolean.TRUE);
                        pairArr3[1] = pair6;
                        return MapsKt.mapOf(pairArr3);
                    }
                    // A value that matches neither pattern, or a missing value, goes to
                    // Preconditions and produces no entries.
                    Preconditions.failRequirement("Failed requirement.");
                } else {
                    Preconditions.failRequirement("Required value was null.");
                }
                return null;
            }
            default:
                Context context = (Context) this.first;
                StringBuilder append = new StringBuilder().append("FlutterSharedPreferences");
                String fileName = append.append(".preferences_pb").toString();
                // Uses the files directory of the application context, so the path is the same
                // whatever context is passed.
                File file = new File(context.getApplicationContext().getFilesDir(), "datastore/" + fileName);
                return file;
        }
    }
}
