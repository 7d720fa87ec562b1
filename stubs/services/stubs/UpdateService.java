// Stands in for the update service that UpdateManager asks for the newest version:
//   GET /version -> {"versionCode":7,"versionName":"1.2.6","notes":"...","url":"..."}, as given to start.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

public final class UpdateService {
    private static HttpServer server;

    private UpdateService() {}

    /** Starts (or restarts) the service on 127.0.0.1:port and returns the port it listens on. */
    public static synchronized int start(int port, final int versionCode, final String versionName,
                                         final String notes, final String url) throws IOException {
        stop();
        server = Http.start(port, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if (ex.getRequestURI().getPath().equals("/version")) {
                    Http.json(ex, Http.obj("versionCode", versionCode, "versionName", versionName, "notes", notes, "url", url));
                } else {
                    Http.error(ex, 404, "not found");
                }
            }
        });
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
