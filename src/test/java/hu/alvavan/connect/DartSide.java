/*
 * Plays the Dart UI's side of the app's method channel under Robolectric, for the start example and
 * the tests: installs the keystore stand-in (as the phone has it), starts MainActivity, records
 * every call the app sends to the Dart side (answering each with success(null)), and sends method
 * calls to the app exactly as the UI would, encoded with StandardCodec.
 */
package hu.alvavan.connect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.channel.StandardCodec;
import app.reminder.NativeRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class DartSide {
    public static final String CHANNEL = "hu.alvavan.connect/native";
    private static final StandardCodec CODEC = StandardCodec.INSTANCE;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every call the app sent to the Dart side, decoded, in order. */
    public final List<NativeRequest> toDart = new CopyOnWriteArrayList<>();
    /** How long await waits for a reply. */
    public long timeoutMillis = 5000;

    /** Starts MainActivity (create to resume) with the launch intent, or the default one when null. */
    public DartSide(Intent intent) {
        AndroidKeyStoreProvider.install();
        clearFileProviderRoots();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        activity.messenger.setDartHandler(CHANNEL, (message, reply) -> {
            toDart.add(CODEC.decode(message));
            reply.reply(CODEC.encodeSuccess(null));
        });
    }

    /**
     * FileProvider keeps each authority's folders in a static cache, which outlives a test while
     * every test's app gets new folders: it is emptied so each start reads its own.
     */
    private static void clearFileProviderRoots() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a call and waits (see await) for its reply. */
    public Reply call(String method, Object arguments) {
        return await(send(method, arguments));
    }

    /** Sends a call without waiting; the returned Reply fills in when the app answers. */
    public Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        activity.messenger.sendToApp(CHANNEL, CODEC.encode(new NativeRequest(method, arguments)), reply::set);
        return reply;
    }

    /** Lets the main looper and the backup executor run until the reply is in or timeoutMillis pass. */
    public Reply await(Reply reply) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        settle(timeoutMillis);
        while (reply.kind == null && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10); // for work on other threads
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            settle(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return reply;
    }

    /** Runs the main looper, waits up to maxMillis for the backup executor's queued work, runs the looper again. */
    public void settle(long maxMillis) {
        shadowOf(Looper.getMainLooper()).idle();
        ExecutorService executor = (ExecutorService) activity.backupController.key;
        if (!executor.isShutdown()) {
            try {
                executor.submit(() -> { }).get(maxMillis, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // still busy: the caller decides whether to wait longer
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reply: kind is "success" (value), "error" (code, message, details), "notImplemented", or null while none came. */
    public static final class Reply {
        public volatile String kind;
        public Object value;
        public String code;
        public String message;
        public Object details;

        void set(byte[] bytes) {
            if (bytes == null) {
                kind = "notImplemented";
                return;
            }
            List<Object> envelope = CODEC.decodeEnvelope(bytes);
            if (envelope.size() == 1) {
                value = envelope.get(0);
                kind = "success";
            } else {
                code = (String) envelope.get(0);
                message = (String) envelope.get(1);
                details = envelope.get(2);
                kind = "error";
            }
        }

        @Override
        public String toString() {
            if (kind == null) {
                return "no reply yet";
            }
            switch (kind) {
                case "success":
                    return "success " + show(value);
                case "error":
                    return "error " + code + " " + show(message) + (details == null ? "" : " " + show(details));
                default:
                    return "not implemented";
            }
        }
    }

    /** A codec value as text: strings quoted, byte arrays as "base64:...". */
    public static String show(Object value) {
        if (value instanceof String) {
            return '"' + (String) value + '"';
        }
        if (value instanceof byte[]) {
            return "base64:" + Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(show(item));
            }
            return items.toString();
        }
        if (value instanceof Map) {
            List<String> items = new ArrayList<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                items.add(show(entry.getKey()) + ": " + show(entry.getValue()));
            }
            return "{" + String.join(", ", items) + "}";
        }
        return String.valueOf(value);
    }
}
