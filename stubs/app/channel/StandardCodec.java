// Stand-in for the Flutter engine's standard method codec: a self-contained binary format. Every
// value is a one-byte type tag followed by its body (big-endian numbers; strings as UTF-8; strings,
// byte arrays, lists and maps with a four-byte length). A method call is the method name followed
// by the arguments; an envelope is byte 0 and the result, or byte 1 and code, message, details.
package app.channel;

import app.reminder.NativeRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandardCodec implements CallCodec {
    public static final StandardCodec INSTANCE = new StandardCodec();

    /**
     * Flutter's StandardMessageCodec numbers these tags differently (DOUBLE 6, STRING 7, LIST 12,
     * MAP 13) and uses the platform's byte order, so bytes from this stub and from the real codec
     * cannot be read by each other.
     */
    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 5,
            STRING = 6, BYTES = 7, LIST = 8, MAP = 9;

    private StandardCodec() {
    }

    @Override
    public byte[] encode(NativeRequest call) {
        return write(-1, call.method, call.arguments);
    }

    @Override
    public NativeRequest decode(byte[] message) {
        List<Object> values = read(message, 0, 2);
        if (!(values.get(0) instanceof String)) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new NativeRequest((String) values.get(0), values.get(1));
    }

    @Override
    public byte[] encodeSuccess(Object result) {
        return write(0, result);
    }

    @Override
    public byte[] encodeError(String code, String message, Object details) {
        return write(1, code, message, details);
    }

    @Override
    public List<Object> decodeEnvelope(byte[] envelope) {
        if (envelope.length == 0 || (envelope[0] != 0 && envelope[0] != 1)) {
            throw new IllegalArgumentException("Envelope corrupted");
        }
        // Flutter's StandardMethodCodec returns the bare result here and throws FlutterException
        // for an error envelope; this stub instead returns a one-element list, or the three error
        // values as a list.
        List<Object> values = read(envelope, 1, envelope[0] == 0 ? 1 : 3);
        if (values.size() == 3 && !(values.get(0) instanceof String
                && (values.get(1) == null || values.get(1) instanceof String))) {
            throw new IllegalArgumentException("Envelope corrupted");
        }
        return values;
    }

    /** Writes the envelope byte (none when -1) and then the values. */
    private static byte[] write(int envelope, Object... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (envelope >= 0) {
                out.writeByte(envelope);
            }
            for (Object value : values) {
                writeValue(out, value);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream does not fail
        }
        return bytes.toByteArray();
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.writeByte(INT);
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            out.writeByte(DOUBLE);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            out.writeByte(STRING);
            writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte(LIST);
            out.writeInt(list.size());
            for (Object item : list) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte(MAP);
            out.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            // Flutter's codec also writes BigInteger and int, long and double arrays; this stub
            // rejects them here.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** Reads exactly count values from offset to the end of message. */
    private static List<Object> read(byte[] message, int offset, int count) {
        ByteBuffer in = ByteBuffer.wrap(message, offset, message.length - offset);
        List<Object> values = new ArrayList<>(count);
        try {
            for (int i = 0; i < count; i++) {
                values.add(readValue(in));
            }
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Message corrupted", e);
        }
        if (in.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted: " + in.remaining() + " bytes left over");
        }
        return values;
    }

    private static Object readValue(ByteBuffer in) {
        byte tag = in.get();
        switch (tag) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return in.getInt();
            case LONG:
                return in.getLong();
            case DOUBLE:
                return in.getDouble();
            case STRING:
                return new String(readBytes(in), StandardCharsets.UTF_8);
            case BYTES:
                return readBytes(in);
            case LIST: {
                int size = readSize(in);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case MAP: {
                int size = readSize(in);
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) {
                    map.put(readValue(in), readValue(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted: unknown type tag " + tag);
        }
    }

    private static byte[] readBytes(ByteBuffer in) {
        byte[] bytes = new byte[readSize(in)];
        in.get(bytes);
        return bytes;
    }

    /** A length that cannot fit in what is left (every element takes at least one byte) is corrupt. */
    private static int readSize(ByteBuffer in) {
        // Flutter's codec writes a size under 254 in one byte and larger sizes behind a marker
        // byte; this stub always reads four bytes.
        int size = in.getInt();
        if (size < 0 || size > in.remaining()) {
            throw new IllegalArgumentException("Message corrupted: bad length " + size);
        }
        return size;
    }
}
