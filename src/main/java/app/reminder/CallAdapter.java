/*
 * Handles the binary messages that arrive on a method channel: decodes each into a NativeRequest
 * with the channel's codec (ShareChannel.payload) and passes it to the CallHandler together with a
 * CallResult that encodes the one answer and sends it back as the message's reply. A
 * RuntimeException thrown by the handler (or by decoding) is logged and, if nothing was answered
 * yet, answered as error("error", message, null).
 */
package app.reminder;

import android.util.Log;

import app.channel.CallCodec;
import app.channel.Messenger;
import app.datastore.ShareChannel;

import channel.CallHandler;
import channel.CallResult;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CallAdapter implements Messenger.BinaryHandler {
    /** Which use made this adapter; ShareChannel.setMethodCallHandler passes 14. */
    public final int kind;
    public final ShareChannel channel;
    public final CallHandler handler;

    public CallAdapter(int kind, ShareChannel channel, CallHandler handler) {
        this.kind = kind;
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    public void onMessage(byte[] message, Messenger.BinaryReply reply) {
        CallCodec codec = (CallCodec) channel.payload;
        Answer answer = new Answer(codec, reply);
        try {
            handler.onMethodCall(codec.decode(message), answer);
        } catch (RuntimeException e) {
            Log.e("CallAdapter#" + channel.key, "Failed to handle method call", e);
            if (!answer.replied.get()) {
                answer.error("error", e.getMessage(), null);
            }
        }
    }

    /** Sends exactly one reply; a second answer throws IllegalStateException. */
    private static final class Answer implements CallResult {
        final CallCodec codec;
        final Messenger.BinaryReply reply;
        final AtomicBoolean replied = new AtomicBoolean();

        Answer(CallCodec codec, Messenger.BinaryReply reply) {
            this.codec = codec;
            this.reply = reply;
        }

        @Override
        public void success(Object result) {
            send(codec.encodeSuccess(result));
        }

        @Override
        public void error(String code, String message, Object details) {
            send(codec.encodeError(code, message, details));
        }

        @Override
        public void notImplemented() {
            send(null);
        }

        private void send(byte[] bytes) {
            if (!replied.compareAndSet(false, true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            reply.reply(bytes);
        }
    }
}
