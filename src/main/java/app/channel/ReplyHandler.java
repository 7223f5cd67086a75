/*
 * Receives the Dart side's reply to a call the app sent with ShareChannel.invokeMethod and hands it
 * to the caller's CallResult: no reply (null) means not implemented; otherwise the envelope is
 * decoded with the channel's codec (ShareChannel.payload) into a success value or an error.
 */
package app.channel;

import android.util.Log;

import app.datastore.ShareChannel;

import channel.CallResult;

import java.util.List;

public final class ReplyHandler implements Messenger.BinaryReply {
    /** Which use made this handler; ShareChannel.invokeMethod passes 1. */
    public final int kind;
    public final ShareChannel channel;
    public final CallResult callback;

    public ReplyHandler(int kind, ShareChannel channel, CallResult callback) {
        this.kind = kind;
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void reply(byte[] reply) {
        try {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            List<Object> envelope = ((CallCodec) channel.payload).decodeEnvelope(reply);
            if (envelope.size() == 1) {
                callback.success(envelope.get(0));
            } else {
                callback.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
            }
        } catch (RuntimeException e) {
            Log.e("ReplyHandler#" + channel.key, "Failed to handle method call result", e);
        }
    }
}
