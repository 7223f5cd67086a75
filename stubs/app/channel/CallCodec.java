// Stand-in for the Flutter engine's MethodCodec: turns method calls and their answers (success or
// error envelopes) into bytes and back.
package app.channel;

import app.reminder.NativeRequest;

import java.util.List;

public interface CallCodec {
    byte[] encode(NativeRequest call);

    NativeRequest decode(byte[] message);

    byte[] encodeSuccess(Object result);

    byte[] encodeError(String code, String message, Object details);

    /** [value] for a success envelope, [code, message, details] for an error envelope. */
    List<Object> decodeEnvelope(byte[] envelope);
}
