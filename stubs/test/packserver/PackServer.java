/*
 * Stand-in for the pack server, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * serves packs.txt and the pack images (packNm.png, packNb.png) as files of the folder it is
 * given, and answers 404 for any name the folder lacks. Started by tests; the system property
 * packs.url set to url() points PackManager at it.
 */
package packserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PackServer {

    private final File folder;
    private final HttpServer server;

    /** Serves the files of folder on a free port of 127.0.0.1 until stop(). */
    public PackServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The base URL that PackManager puts "/packs.txt" and "/packNb.png" after. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/_app/packs";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type",
                    file.getName().endsWith(".png") ? "image/png" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }
}
