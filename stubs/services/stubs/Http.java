// Not a stand-in itself: the few HTTP lines that the stand-in services (LiveTvService,
// SubtitleService, UpdateService, LanMediaServer) share. They listen on loopback only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

final class Http {
    private Http() {}

    /** Starts a server on 127.0.0.1:port (0 picks a free port) that hands every request to handler. */
    static HttpServer start(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Answers 200 with a JSON value (a JSONObject or JSONArray). */
    static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", value.toString().getBytes("UTF-8"));
    }

    static void error(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", message.getBytes("UTF-8"));
    }

    /** A JSON object from name, value pairs, in that order. */
    static JSONObject obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return new JSONObject(m);
    }

    /** The decoded value of the query parameter name, or "" when it is missing. */
    static String query(HttpExchange ex, String name) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        for (String p : q == null ? new String[0] : q.split("&")) {
            if (p.startsWith(name + "=")) {
                return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    /** The base URL under which the exchange's server is reached. */
    static String base(HttpExchange ex) {
        return "http://127.0.0.1:" + ex.getLocalAddress().getPort();
    }
}
