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

import util.Preconditions;

public final class LoadTask implements g2.a_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    public LoadTask(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object c() {
        switch (kind) {
            case 0: {
                Incoming incoming = (Incoming) this.first;
                ShareChannel resolver = (ShareChannel) this.second;
                // Content that is not an invitation skips every link check and is read whole
                // through the resolver.
                if (!incoming.invitation) {
                    v1.b_2[] pairArr = new v1.b_2[2];
                    v1.b_2 pair = new v1.b_2("bytes", resolver.readUriBytes(incoming.uri));
                    pairArr[0] = pair;
                    v1.b_2 pair2 = new v1.b_2("invitation", Boolean.FALSE);
                    pairArr[1] = pair2;
                    return w1.q_2.a0(pairArr);
                }
                Uri uri = incoming.uri;
                if (!InviteCrypto.isInviteUri(uri)) {
                    Preconditions.failRequirement("Failed requirement.");
                    return null;
                }
                // Invitation data is in the fragment of https links and in the "data" parameter otherwise.
                String value;
                if (!h2.i_2.a(uri.getScheme(), "https")) {
                    value = uri.getQueryParameter("data");
                } else {
                    value = uri.getFragment();
                }
                if (value != null) {
                    // The short-token pattern is tried first, so a value matching both patterns is
                    // returned as text and not decoded.
                    if (InviteCrypto.INVITE_PATTERN.c.matcher(value).matches()) {
                        v1.b_2[] pairArr2 = new v1.b_2[2];
                        v1.b_2 pair3 = new v1.b_2("shortToken", value);
                        pairArr2[0] = pair3;
                        v1.b_2 pair4 = new v1.b_2("invitation", Boolean.TRUE);
                        pairArr2[1] = pair4;
                        return w1.q_2.a0(pairArr2);
                    }
                    if (InviteCrypto.TOKEN_PATTERN.c.matcher(value).matches()) {
                        // Only token values are decoded, and checkHeader runs on the decoded bytes
                        // before they are returned.
                        byte[] bytes = Base64.decode(value, 11);
                        InviteCrypto.checkHeader(bytes);
                        v1.b_2[] pairArr3 = new v1.b_2[2];
                        v1.b_2 pair5 = new v1.b_2("bytes", bytes);
                        pairArr3[0] = pair5;
                        v1.b_2 pair6 = new v1.b_2("invitation", Boolean.TRUE);
                        pairArr3[1] = pair6;
                        return w1.q_2.a0(pairArr3);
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
