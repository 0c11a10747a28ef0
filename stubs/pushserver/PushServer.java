/*
 * Stand-in for the app's push server (CommonUtilities.SERVER_URL): HTTPS on 127.0.0.1:443 that
 * records each device token POSTed to /device_tokens/ (form field "token"), prints it and answers
 * 201. Its key is the keystore given as javax.net.ssl.keyStore.
 */
package pushserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public final class PushServer {
    /** The device tokens received, oldest first. */
    public static final List<String> tokens = new CopyOnWriteArrayList<String>();

    private PushServer() {
    }

    public static HttpsServer start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/device_tokens/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                if (field.startsWith("token=")) {
                    String token = URLDecoder.decode(field.substring("token=".length()), StandardCharsets.UTF_8);
                    tokens.add(token);
                    System.out.println("push server: recorded device token " + token);
                }
            }
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("push server: listening on https://127.0.0.1:443/device_tokens/");
    }
}
