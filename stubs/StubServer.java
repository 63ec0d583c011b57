/*
 * StubServer: a stand-in for a SHOUTcast-style stream server, which can't be had here. A small
 * local HTTP server on 127.0.0.1 that serves
 *   /7.html  the one-line status page, <body>current,status,peak,max,unique,bitrate,title</body>,
 *            from the status line it is started with (404 when started without one), and
 *   /<name>  the files of a folder (for the audio cache's downloads); .html as text/html.
 * In tests: StubServer server = StubServer.start(0, "12,1,30,100,9,128,Song", folder);
 *           server.url("/live") ... server.stop();   (port 0 picks a free port)
 * Standalone: java stubs/StubServer.java <port> <folder> [<status line> | <values>...]
 *   e.g. java stubs/StubServer.java 8000 /tmp/sounds 12 1 30 100 9 128 "Artist - Song"
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StubServer {
    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts serving on 127.0.0.1:port (0 = any free port). statusLine is the body of /7.html,
     * or null for a server without a status page; folder (may be null) holds the served files.
     */
    public static StubServer start(int port, final String statusLine, final File folder)
            throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if ("/7.html".equals(path) && statusLine != null) {
                    send(exchange, 200, "text/html", ("<html><meta http-equiv=\"Pragma\""
                            + " content=\"no-cache\"></head><body>" + statusLine
                            + "</body></html>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                File file = folder != null && !path.contains("..")
                        ? new File(folder, path.substring(1)) : null;
                if (file != null && file.isFile()) {
                    send(exchange, 200, file.getName().endsWith(".html") ? "text/html"
                            : "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain",
                            "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        return new StubServer(server);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (!head) {
            out.write(body);
        }
        out.close();
    }

    /** The port served on (the one picked when started with 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port + path, e.g. url("/7.html"). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/StubServer.java <port> <folder>"
                    + " [<status line> | <values>...]");
            System.exit(2);
        }
        String statusLine = null;
        if (args.length > 2) {
            StringBuilder line = new StringBuilder(args[2]);
            for (int i = 3; i < args.length; i++) {
                line.append(',').append(args[i]);
            }
            statusLine = line.toString();
        }
        StubServer server = start(Integer.parseInt(args[0]), statusLine, new File(args[1]));
        System.out.println("StubServer serving " + server.url("/") + " (Ctrl-C stops it)");
    }
}
