// Stand-in for the app's settings server: a local HTTP server on 127.0.0.1 that answers
// GET /a/daily.bible.json with the file stubs/settings.json (read on each request; the system
// property "settings.json" may give another path) and 404 for anything else.
package daily.bible.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Binds the loopback address on the given port, turning a bind failure into UncheckedIOException,
 * and serves until stop, which waits for no open exchange; an unreadable settings file makes the
 * handler throw instead of answering.
 */
public class SettingsServer {

    private final HttpServer server;

    private SettingsServer(HttpServer server) {
        this.server = server;
    }

    public static SettingsServer start(int port) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = new byte[0];
                int status = 404;
                if ("GET".equals(exchange.getRequestMethod()) && "/a/daily.bible.json".equals(exchange.getRequestURI().getPath())) {
                    body = Files.readAllBytes(Paths.get(System.getProperty("settings.json", "stubs/settings.json")));
                    status = 200;
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                }
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return new SettingsServer(server);
    }

    public void stop() {
        server.stop(0);
    }
}
