// Stand-in for the Flutter engine's BinaryMessenger, in memory: it routes binary messages per
// channel name between the app side (send / setMessageHandler / setQueuedMessageHandler) and the
// Dart side (setDartHandler / sendToApp), which the start example and the tests play. Messages the
// app sends while the channel has no Dart handler wait, in order, until one is set.
package app.channel;

import app.tasks.TaskQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Messenger {
    public interface BinaryHandler {
        void onMessage(byte[] message, BinaryReply reply);
    }

    /** A null reply means that no handler took the message (not implemented). */
    public interface BinaryReply {
        void reply(byte[] reply);
    }

    private final Map<String, BinaryHandler> appHandlers = new HashMap<>();
    private final Map<String, BinaryHandler> dartHandlers = new HashMap<>();
    private final Map<String, List<Object[]>> waiting = new HashMap<>();

    // ---- app side ----

    /** Sends a message to the Dart side; callback (nullable) gets the Dart side's reply. */
    public void send(String channel, byte[] message, BinaryReply callback) {
        BinaryHandler handler;
        synchronized (this) {
            handler = dartHandlers.get(channel);
            if (handler == null) {
                waiting.computeIfAbsent(channel, c -> new ArrayList<>()).add(new Object[] {message, callback});
                return;
            }
        }
        deliver(handler, message, callback);
    }

    public synchronized void setMessageHandler(String channel, BinaryHandler handler) {
        if (handler == null) {
            appHandlers.remove(channel);
        } else {
            appHandlers.put(channel, handler);
        }
    }

    /** Like setMessageHandler, but each message runs through queue.execute. */
    public void setQueuedMessageHandler(String channel, BinaryHandler handler, TaskQueue queue) {
        setMessageHandler(channel, handler == null ? null
                : (message, reply) -> queue.execute(() -> handler.onMessage(message, reply)));
    }

    // ---- Dart side ----

    /** Sets (or with null removes) the Dart side's handler and hands it the messages that waited. */
    public void setDartHandler(String channel, BinaryHandler handler) {
        List<Object[]> pending;
        synchronized (this) {
            if (handler == null) {
                dartHandlers.remove(channel);
                return;
            }
            dartHandlers.put(channel, handler);
            pending = waiting.remove(channel);
        }
        if (pending != null) {
            for (Object[] m : pending) {
                deliver(handler, (byte[]) m[0], (BinaryReply) m[1]);
            }
        }
    }

    /** Sends a message to the app side; without an app handler the callback gets null at once. */
    public void sendToApp(String channel, byte[] message, BinaryReply callback) {
        BinaryHandler handler;
        synchronized (this) {
            handler = appHandlers.get(channel);
        }
        if (handler == null) {
            if (callback != null) {
                callback.reply(null);
            }
        } else {
            deliver(handler, message, callback);
        }
    }

    private static void deliver(BinaryHandler handler, byte[] message, BinaryReply callback) {
        handler.onMessage(message, reply -> {
            if (callback != null) {
                callback.reply(reply);
            }
        });
    }
}
