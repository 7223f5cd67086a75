/*
 * Immutable value holding a code, a channel result and an optional byte array. equals, hashCode
 * and toString treat the array by content rather than by reference. Both equals and hashCode call
 * methods on result, so result must be non-null.
 */
package app.reminder;

import java.util.Arrays;

public final class PickerResult {
    public final int code;
    public final channel.CallResult result;
    public final byte[] bytes;

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PickerResult)) {
            return false;
        }
        PickerResult that = (PickerResult) object;
        if (this.code != that.code) {
            return false;
        }
        if (!this.result.equals(that.result)) {
            return false;
        }
        // Arrays are compared through Arrays.equals, not by reference, to match the
        // content-based hash below.
        if (!Arrays.equals(this.bytes, that.bytes)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the element list, or "null" when bytes is null.
        String bytes = Arrays.toString(this.bytes);
        return "Picker(code=" + this.code + ", result=" + this.result + ", bytes=" + bytes + ")";
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.code);
        int result2 = (((result * 31) + this.result.hashCode()) * 31)
                + (this.bytes == null ? 0 : Arrays.hashCode(this.bytes));
        return result2;
    }

    public PickerResult(int code, channel.CallResult result, byte[] bytes) {
        this.code = code;
        this.result = result;
        this.bytes = bytes;
    }
}
