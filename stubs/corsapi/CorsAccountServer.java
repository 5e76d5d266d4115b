// Stand-in for the CORS account API server that RtkOldService calls: it does the real RSA/AES exchange
// and hands out the account it was started with.
// Usage: CorsAccountServer <port> <type> <account JSON>   (port 0 picks a free port)
package corsapi;

import cn.rensator.rtklib.utils.encode.AES;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;

public class CorsAccountServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: CorsAccountServer <port> <type> <account JSON>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }

    public static HttpServer start(int port, String type, String accountJson) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        String keyId = UUID.randomUUID().toString();

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/legacy/device/getRsaPublicKey", exchange -> {
            JsonObject info = new JsonObject();
            info.addProperty("keyId", keyId);
            info.addProperty("rsaPublicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
            JsonObject reply = new JsonObject();
            reply.addProperty("info", info.toString());
            send(exchange, 200, reply.toString());
        });
        server.createContext("/legacy/device/insertDeviceQxInfo_encrypt", exchange -> {
            String aesKey;
            try {
                if (!keyId.equals(exchange.getRequestHeaders().getFirst("keyId"))) {
                    throw new IllegalArgumentException("unknown keyId");
                }
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                aesKey = new String(rsa.doFinal(Base64.getDecoder().decode(
                        exchange.getRequestHeaders().getFirst("encryptAesKey"))), StandardCharsets.UTF_8);
                String request = AES.decryptWithKeyBase64(queryValue(exchange, "encryptData"), aesKey);
                if (!JsonParser.parseString(request).getAsJsonObject().has("deviceId")) {
                    throw new IllegalArgumentException("no deviceId");
                }
            } catch (Exception e) {
                send(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
                return;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("info", AES.encryptWithKeyBase64(accountJson, aesKey));
            reply.addProperty("type", type);
            send(exchange, 200, reply.toString());
        });
        server.start();
        System.out.println("CorsAccountServer listening on port " + server.getAddress().getPort() + ", type " + type);
        return server;
    }

    private static String queryValue(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        throw new IllegalArgumentException("no " + name);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
