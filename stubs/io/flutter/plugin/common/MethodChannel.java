// Stand-in for Flutter's MethodChannel: method calls and their results on a channel, as UTF-8 JSON
// (call = {"method", "args"}; success = [result]; error = [code, message, details]; not implemented = null).
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Flutter's MethodChannel, whose two-argument constructor uses the binary
 * StandardMethodCodec, this stub always frames calls and results as JSON text through StringCodec.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            JSONObject json = (JSONObject) parse(message);
            MethodCall call = new MethodCall(json.optString("method"), toJava(json.opt("args")));
            Result result = new Result() {
                @Override
                public void success(Object result) {
                    reply.reply(encode(new JSONArray().put(JSONObject.wrap(result))));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(encode(new JSONArray().put(JSONObject.wrap(errorCode))
                            .put(JSONObject.wrap(errorMessage)).put(JSONObject.wrap(errorDetails))));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            };
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // As Flutter's engine does: a handler that throws answers its call with an error.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        JSONObject call = new JSONObject();
        try {
            call.put("method", method);
            // JSONObject.wrap turns arrays such as byte[] into JSON arrays, so they reach the
            // other side as a List, where Flutter's standard codec keeps a byte[] intact.
            call.put("args", JSONObject.wrap(arguments));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        messenger.send(name, encode(call), callback == null ? null : reply -> {
            JSONArray result = reply == null ? null : (JSONArray) parse(reply);
            // An empty array also counts as not implemented here, whereas Flutter treats only a
            // null reply that way.
            if (result == null || result.length() == 0) {
                callback.notImplemented();
            } else if (result.length() == 1) {
                callback.success(toJava(result.opt(0)));
            } else {
                callback.error((String) toJava(result.opt(0)), (String) toJava(result.opt(1)),
                        toJava(result.opt(2)));
            }
        });
    }

    private static ByteBuffer encode(Object json) {
        return StringCodec.INSTANCE.encodeMessage(json.toString());
    }

    private static Object parse(ByteBuffer message) {
        try {
            String text = StringCodec.INSTANCE.decodeMessage(message);
            return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // JSON values back to plain Java: JSONObject -> Map, JSONArray -> List, JSONObject.NULL -> null.
    private static Object toJava(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(json.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                list.add(toJava(json.opt(i)));
            }
            return list;
        }
        return value;
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
