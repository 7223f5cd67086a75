/*
 * Immutable value pairing a Uri with an invitation flag; equals and hashCode cover both fields, so
 * equal instances hash alike.
 */
package app.reminder;

import android.net.Uri;

public final class Incoming {
    public final Uri uri;
    public final boolean invitation;

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Incoming)) {
            return false;
        }
        Incoming that = (Incoming) object;
        if (!this.uri.equals(that.uri)) {
            return false;
        }
        if (this.invitation != that.invitation) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "Incoming(uri=" + this.uri + ", invitation=" + this.invitation + ")";
    }

    @Override
    public final int hashCode() {
        int result = this.uri.hashCode();
        // Standard 31-multiplier combination of the two fields equals compares; uri must be
        // non-null, as both methods call it directly.
        int result2 = (result * 31) + Boolean.hashCode(this.invitation);
        return result2;
    }

    /**
     * Parameter order (flag first, then uri) differs from the field order, so callers must pass
     * the flag first.
     */
    public Incoming(boolean invitation, Uri uri) {
        this.uri = uri;
        this.invitation = invitation;
    }
}
