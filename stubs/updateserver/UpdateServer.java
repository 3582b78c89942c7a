// Stand-in for the two update servers behind KcpWeb.BUNDLE_URL and MainActivity.APK_INFO_URL, which
// can't be reached here: a static file server on loopback that serves a folder's files at the request's
// path, and a route that sends https requests for those two hosts to it.
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Set;

public final class UpdateServer {
    private static final Set<String> HOSTS = Set.of("updates.example", "maps.example");
    /** A system property, so that every class loader's route finds the running server. */
    private static final String PORT = "kcp.updateserver.port";

    private final HttpServer server;

    public UpdateServer(File folder) throws IOException {
        String root = folder.getCanonicalPath() + File.separator;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            System.out.println("server: " + ex.getRequestMethod() + " " + path
                    + " X-KCP-Token=" + ex.getRequestHeaders().getFirst("X-KCP-Token")
                    + " X-KCP-App=" + ex.getRequestHeaders().getFirst("X-KCP-App"));
            File f = new File(folder, path);
            if (!f.getCanonicalPath().startsWith(root) || !f.isFile()) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream out = ex.getResponseBody()) { Files.copy(f.toPath(), out); }
            }
            ex.close();
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty(PORT);
        server.stop(0);
    }

    /** Sends https requests for the two update hosts to the running server; with none, no host is known. */
    public static void route() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String port = System.getProperty(PORT);
                    if (port == null || !HOSTS.contains(u.getHost())) throw new UnknownHostException(u.getHost());
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
                }
            });
        } catch (Error alreadyRouted) {
            // The factory can be set once a JVM; it reads the port at each request.
        }
    }
}
