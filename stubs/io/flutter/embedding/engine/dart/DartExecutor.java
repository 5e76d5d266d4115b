// Stand-in for Flutter's DartExecutor: routes messages between the platform side (the app) and the
// Dart side (played by the driver through getDartSide()). Delivery and replies are synchronous in the
// sender's thread; a message to a channel without a handler gets a null reply.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor {
    private final Map<String, BinaryMessenger.BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessenger.BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger platformSide = new Side(platformHandlers, dartHandlers);
    private final BinaryMessenger dartSide = new Side(dartHandlers, platformHandlers);

    public BinaryMessenger getBinaryMessenger() {
        return platformSide;
    }

    /** Driver member: the Dart end of the link. */
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    // One end: handlers set here receive what the other end sends.
    private static class Side implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> own;
        private final Map<String, BinaryMessageHandler> peer;

        Side(Map<String, BinaryMessageHandler> own, Map<String, BinaryMessageHandler> peer) {
            this.own = own;
            this.peer = peer;
        }

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler = peer.get(channel);
            BinaryReply reply = callback == null ? r -> { } : callback;
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                own.remove(channel);
            } else {
                own.put(channel, handler);
            }
        }
    }
}
