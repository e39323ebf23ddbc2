package ObriLix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP engine (Pair) driven through UrlConnector, as HttpService drives it, against a
 * server on 127.0.0.1.
 */
class HttpEngineTest {

    HttpServer server;
    String base;
    /**
     * Handlers append on the server's threads while the test thread reads, hence a synchronized
     * Vector.
     */
    List<String> hits = new Vector<>();

    /** Collects the engine's events. */
    static class Events implements HttpListener {
        /**
         * Holds the last code given to onConnected, onStatus or onError, so after a request it is
         * the final status.
         */
        int status;
        Map<String, String> headers = new HashMap<>();
        Vector<String[]> cookies = new Vector<>();
        public void onConnected(int c, String m) { status = c; }
        public void onConnectionStatus(String m, int c, String s) {}
        public void onDisconnected(int c, String m) {}
        public void onEndTransfer(int c) {}
        public void onError(int c, String m) { status = c; }
        /**
         * Names are lowercased so that lookups do not depend on the case the server sent.
         */
        public void onHeader(String k, String v) { headers.put(k.toLowerCase(), v); }
        public void onRedirect(String l, boolean[] accept) {}
        public void onSetCookie(String n, String v, String e, String d, String p, boolean s) {
            // Fields are kept in listener argument order, with the secure flag as text, so a test
            // can compare the whole array.
            cookies.add(new String[] {n, v, e, d, p, String.valueOf(s)});
        }
        public void onStatus(String v, int c, String s) { status = c; }
        public void onStartTransfer(int d) {}
        public void onTransfer(int d, long n, int p, byte[] b) {}
        public void onText(String t) {}
        public void onRecordData(byte[] b, String a, String c, String d, boolean[] f) {}
    }

    interface Handler { void handle(HttpExchange x) throws Exception; }

    void route(String path, Handler h) {
        server.createContext(path, x -> {
            try {
                hits.add(x.getRequestMethod() + " " + x.getRequestURI());
                h.handle(x);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing in finally ends the exchange even when the handler throws; the printed
                // trace is then the only sign of the failure.
                x.close();
            }
        });
    }

    static void send(HttpExchange x, int code, byte[] body, boolean chunked) throws Exception {
        // In the JDK server, length 0 means a chunked body, -1 means no body, and anything else is
        // a fixed Content-Length; "ok", for example, is sent with length 2.
        x.sendResponseHeaders(code, chunked ? 0 : body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    static UrlConnector connector(Events ev) {
        UrlConnector c = new UrlConnector(ev);
        c.setTimeout(10);
        return c;
    }

    static void bounded(Executable e) {
        // The body runs in another thread and is abandoned after 20 seconds, so a stuck socket
        // read cannot hang the suite.
        assertTimeoutPreemptively(Duration.ofSeconds(20), e);
    }

    static byte[] data(int n) {
        byte[] b = new byte[n];
        Random r = new Random(7);
        // The bytes are mostly 'a' to 'c', and each 97th byte may be up to 19 higher, so the data
        // compresses but not trivially. The fixed seed makes the output the same on each run.
        for (int i = 0; i < n; i++) b[i] = (byte) ('a' + r.nextInt(3) + (i % 97 == 0 ? r.nextInt(20) : 0));
        return b;
    }

    @Test
    void decodesChunkedGzipAndDeflateBodies() {
        byte[] big = data(200_000);
        byte[] small = "plain text sent in chunks".getBytes(StandardCharsets.US_ASCII);
        route("/chunked", x -> send(x, 200, small, true));
        route("/gzip", x -> {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try (GZIPOutputStream g = new GZIPOutputStream(o)) { g.write(big); }
            x.getResponseHeaders().add("Content-Encoding", "gzip");
            send(x, 200, o.toByteArray(), false);
        });
        route("/deflate", x -> {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(o)) { d.write(big); }
            x.getResponseHeaders().add("Content-Encoding", "deflate");
            send(x, 200, o.toByteArray(), true);
        });
        bounded(() -> {
            // the socket engine, then the platform client HttpService uses on restricted runtimes
            for (String platform : new String[] {"false", "true"})
            for (String p : new String[] {"/chunked", "/gzip", "/deflate"}) {
                Events ev = new Events();
                UrlConnector c = connector(ev);
                c.setConfig("UsePlatformHTTPClient=" + platform);
                c.get(base + p);
                assertEquals(200, ev.status, p + platform);
                // The gzip route sends a fixed length, so only the other two routes are expected
                // to report chunked transfer.
                if (!p.equals("/gzip")) assertEquals("chunked", ev.headers.get("transfer-encoding"), p + platform);
                // For gzip and deflate, the body must come back decompressed, so the connector has
                // to undo the Content-Encoding on both engines.
                assertArrayEquals(p.equals("/chunked") ? small : big, c.getResponseBody(), p + platform);
            }
        });
    }

    @Test
    void parsesSetCookie() {
        route("/c", x -> {
            // The attribute names are mixed case; the listener should still receive the expiry,
            // domain, path and a true secure flag.
            x.getResponseHeaders().add("Set-Cookie",
                    "sid=abc123; Expires=Wed, 09 Jun 2041 10:18:14 GMT; Domain=127.0.0.1; Path=/app; Secure");
            send(x, 200, "ok".getBytes(), false);
        });
        Events ev = new Events();
        bounded(() -> connector(ev).get(base + "/c"));
        assertEquals(1, ev.cookies.size());
        assertArrayEquals(new String[] {"sid", "abc123", "Wed, 09 Jun 2041 10:18:14 GMT", "127.0.0.1", "/app", "true"},
                ev.cookies.get(0));
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Test
    void answersDigestChallenge() {
        String realm = "digest-test", nonce = "dcd98b7102dd2f0e8b11d0f600bfb0c093", opaque = "5ccc069c403ebaf9f0171e9517f40e41";
        route("/d", x -> {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            boolean ok = false;
            if (auth != null && auth.startsWith("Digest ")) {
                Map<String, String> p = new HashMap<>();
                // Collects name=value pairs whether quoted or bare, so both qop="auth" and
                // nc=00000001 forms are read.
                Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
                while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
                // This is the qop=auth digest: HA1 = MD5(user:realm:password), HA2 =
                // MD5(method:uri), response = MD5(HA1:nonce:nc:cnonce:qop:HA2).
                String ha1 = md5("bob:" + realm + ":pw!");
                String ha2 = md5("GET:" + p.get("uri"));
                String want = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
                ok = "bob".equals(p.get("username")) && realm.equals(p.get("realm")) && nonce.equals(p.get("nonce"))
                        && opaque.equals(p.get("opaque")) && "auth".equals(p.get("qop"))
                        && x.getRequestURI().toString().equals(p.get("uri")) && want.equals(p.get("response"));
            }
            if (!ok) {
                // The challenge offers both auth and auth-int, and the handler only accepts a
                // response computed with auth.
                x.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + realm
                        + "\", qop=\"auth,auth-int\", nonce=\"" + nonce + "\", opaque=\"" + opaque + "\"");
                send(x, 401, "denied".getBytes(), false);
            } else {
                send(x, 200, "digest ok".getBytes(), false);
            }
        });
        Events ev = new Events();
        bounded(() -> {
            UrlConnector c = connector(ev);
            c.setAuthScheme(1);
            c.setUser("bob");
            c.setCredential("pw!");
            // The first request goes out without credentials and gets the 401 challenge; the
            // connector then repeats it with a Digest header.
            c.get(base + "/d?x=1");
            assertEquals("digest ok", new String(c.getResponseBody()));
        });
        assertEquals(200, ev.status);
        // Exactly two requests show one challenge round trip and no further retries.
        assertEquals(List.of("GET /d?x=1", "GET /d?x=1"), hits);
    }
}
