// Stand-in for the web services that the project calls by fixed http:// URLs (PubChem, NCBI
// E-utilities, UniProt, RCSB, clinicaltrials.gov, the structure resolvers, BindingDB, DailyMed,
// the TreeML service on localhost:8080, ...): these machines have no internet. It is one small
// HTTP server that answers each request from a folder of response files, laid out by host, path
// and query, so that responses can be made by hand in each service's own format:
//
//   http://HOST[:PORT]/A/B/NAME?QUERY  is answered from  DIR/HOST[:PORT]/A/B/NAME?QUERY
//
// The path is read decoded, segment by segment; the query stays as sent, with each '/' in it
// written %2F. A path that ends with '/' is answered from the file "index" in that folder
// (index?QUERY with a query). A POST is answered as the GET of its URL with the form body for
// query. A request with no file gets 404, as a service answers a missing record.
// It takes requests in proxy form (absolute URL: JVMs started with -Dhttp.proxyHost=localhost
// -Dhttp.proxyPort=PORT) and in origin form (the Host header names the host), so that, started
// on port 8080, it also serves http://localhost:8080/... itself.
//
// Start: ./run standin.WebServices DIR [port]   (port 8080 when none is given)
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebServices {
    private WebServices () {}

    /**
     * Starts serving DIR on PORT (0 for a free one) and returns the server; its port is
     * server.getAddress().getPort().
     */
    public static HttpServer start (File dir, int port) throws IOException {
        HttpServer server = HttpServer.create
            (new InetSocketAddress ("localhost", port), 0);
        server.createContext("/", ex -> answer (dir, ex));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread (r, "web-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
        server.start();
        return server;
    }

    /**
     * The response file of a request, whether or not it exists.
     */
    public static File responseFile (File dir, String host, String rawPath, String rawQuery) {
        File file = new File (dir, host);
        String[] segs = (rawPath == null || rawPath.isEmpty() ? "/" : rawPath).split("/", -1);
        for (int i = 1; i < segs.length; ++i) {
            String seg = i == segs.length - 1 && segs[i].isEmpty() ? "index"
                : URLDecoder.decode(segs[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            if (i == segs.length - 1 && rawQuery != null)
                seg += "?" + rawQuery.replace("/", "%2F");
            file = new File (file, seg);
        }
        return file;
    }

    static void answer (File dir, HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null
                ? uri.getHost() + (uri.getPort() > 0 && uri.getPort() != 80 
                                   ? ":" + uri.getPort() : "")
                : ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.endsWith(":80"))
                host = host.substring(0, host.length() - 3);
            String query = uri.getRawQuery();
            if ("POST".equals(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) {
                    query = new String (in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            }
            File file = host == null ? null 
                : responseFile (dir, host, uri.getRawPath(), query);
            boolean found = file != null && file.isFile();
            System.out.println(ex.getRequestMethod() + " http://" + host + uri.getRawPath()
                               + (query != null ? "?" + query : "")
                               + (found ? " -> " + file : " -> 404"));
            if (!found) {
                byte[] msg = "Not found\n".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain");
                ex.sendResponseHeaders(404, msg.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(msg);
                }
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String type = URLConnection.guessContentTypeFromName(file.getName());
            ex.getResponseHeaders().set("Content-Type", type != null ? type : "text/plain");
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: standin.WebServices DIR [port]");
            System.exit(1);
        }
        File dir = new File (argv[0]);
        int port = argv.length > 1 ? Integer.parseInt(argv[1]) : 8080;
        HttpServer server = start (dir, port);
        System.out.println("Serving " + dir.getAbsolutePath() + " on port "
                           + server.getAddress().getPort()
                           + " (use -Dhttp.proxyHost=localhost -Dhttp.proxyPort="
                           + server.getAddress().getPort() + ")");
        Thread.currentThread().join();
    }
}
