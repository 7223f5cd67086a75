/*
 * The permission or settings request that PermissionHandler waits on: the request code its answer
 * comes back with, and the channel result to answer.
 */
package permissions;

import channel.CallResult;

public final class PermissionRequest {
    public final int code;
    public final CallResult callback;

    public PermissionRequest(int code, CallResult callback) {
        this.code = code;
        this.callback = callback;
    }
}
