/*
 * Runs Get and Post through RSBHost.context and exec against a JDK HttpServer on a free local
 * port, then checks both the operation's outputs and what the server saw. The handler appends one
 * five-string record per request to requests, so tests use request(i) in arrival order, redirect
 * follow-ups included. The reply depends on the path: /big returns the big byte pattern, /redir
 * answers 302 to /target, a POST gets its body length back, and anything else gets "hello". start
 * and stop give each test a fresh server and port, and the pattern in big is refilled for every
 * test instance.
 */
package belvomex.obrilix;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import belvomex.RSBContext;
import belvomex.RSBHost;
import belvomex.RSBOperation;

// Option paths of Get and Post as the host runs them (RSBHost's inputs, then exec), against 127.0.0.1.
class OptionPathsTest {

    HttpServer server;
    String base;
    final Vector requests = new Vector();   // String[]{method, path, protocol, If-Modified-Since, body}
    /**
     * start fills this so that byte i is 'a' + i % 26, which makes the body plain ASCII and lets
     * tests compare it as a US-ASCII string.
     */
    final byte[] big = new byte[100000 + 3];

    @BeforeEach
    void start() throws Exception {
        for (int i = 0; i < big.length; i++) big[i] = (byte)('a' + i % 26);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The body is read before the reply so POST lengths can be echoed and recorded; body
            // assertions compare against its UTF-8 copy.
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            // The request is recorded before any reply is sent, so tests can count requests even
            // when the operation then fails.
            requests.addElement(new String[]{ex.getRequestMethod(), path, ex.getProtocol(),
                    ex.getRequestHeaders().getFirst("If-Modified-Since"), new String(body, StandardCharsets.UTF_8)});
            if (path.equals("/big")) {
                send(ex, 200, big);
            } else if (path.equals("/redir")) {
                ex.getResponseHeaders().add("Location", "/target");
                send(ex, 302, "moved".getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestMethod().equals("POST")) {
                send(ex, 200, ("got " + body.length).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "hello".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        // Giving the exact length makes the server send Content-Length rather than chunked
        // encoding; close then ends the exchange.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    // runs the operation the way RSBHost run does; returns the first value of each output
    static Hashtable run(RSBOperation op, String... args) {
        RSBContext ctx = RSBHost.context(op, args, 0);
        op.exec(ctx);
        Hashtable out = new Hashtable();
        for (int i = 0; i < ctx.getOutputs().size(); i++) {
            String[] o = (String[])ctx.getOutputs().elementAt(i);
            if (!out.containsKey(o[0])) out.put(o[0], o[1]);
        }
        return out;
    }

    String[] request(int i) {
        return (String[])requests.elementAt(i);
    }

    @Test
    void getWritesLargeBodyToLocalFileAndSendsIfModifiedSince(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("page.txt");
        // 200000 zero bytes is longer than the 100003-byte body, so an append or a partial
        // overwrite would leave a different length or trailing zeros and fail the comparison
        // below.
        Files.write(file, new byte[200000]);   // an older, longer file is replaced, not appended to
        String date = "Sat, 25 Feb 2006 04:11:47 GMT";
        Hashtable out = run(new Get(), "url=" + base + "/big", "localfile=" + file, "ifmodifiedsince=" + date);

        assertEquals("200", out.get("statuscode"));
        assertArrayEquals(big, Files.readAllBytes(file));
        String text = new String(big, StandardCharsets.US_ASCII);
        assertEquals(text, out.get("content"));
        // rss:guid is expected to hold the same body, Base64-encoded.
        assertEquals(text, new String(Base64.getDecoder().decode((String)out.get("rss:guid")), StandardCharsets.US_ASCII));
        // A single request shows the body was fetched once, and the server must have received the
        // ifmodifiedsince value unchanged in If-Modified-Since.
        assertEquals(1, requests.size());
        assertEquals(date, request(0)[3]);
    }

    @Test
    void getWithHttpVersion10() {
        Hashtable out = run(new Get(), "url=" + base + "/v", "httpversion=1.0");
        assertEquals("hello", out.get("content"));
        assertEquals("HTTP/1.0", request(0)[2]);
        // Without ifmodifiedsince the header must be absent, so the recorded slot is null.
        assertNull(request(0)[3]);
    }

    // a redirect that is not followed and a url of another scheme both end in the operation's error
    @Test
    void getErrors() {
        // With redirects turned off the 302 is not followed, and its body "moved" becomes the
        // exception message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> run(new Get(), "url=" + base + "/redir", "followredirects=FALSE"));
        assertEquals("moved", e.getMessage());
        assertEquals(1, requests.size());
        assertEquals("/redir", request(0)[1]);

        // By default the redirect is followed: request 1 is /redir again and request 2 is /target,
        // whose "hello" becomes content.
        assertEquals("hello", run(new Get(), "url=" + base + "/redir").get("content"));
        assertEquals("/target", request(2)[1]);

        e = assertThrows(RuntimeException.class,
                () -> run(new Get(), "url=ftp://127.0.0.1:" + server.getAddress().getPort() + "/"));
        assertEquals("The url must begin with http:// or https://", e.getMessage());
        // The ftp url is refused before any connection is made, so the count stays at the 3 from
        // the earlier calls.
        assertEquals(3, requests.size());
    }

    // a listening socket that never answers (the connection waits in its backlog): the timeout input
    // ends the Get in the operation's error
    @Test
    void getTimesOut() throws Exception {
        // With a backlog of 5 the kernel completes the handshake while accept is never called, so
        // the client connects but never gets a byte back.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            long start = System.currentTimeMillis();
            RuntimeException e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(RuntimeException.class,
                    () -> run(new Get(), "url=http://127.0.0.1:" + silent.getLocalPort() + "/", "timeout=1")));
            assertEquals("Timeout.", e.getMessage());
            // The error must not come before about 900 ms; this allows some timer granularity
            // below the one-second timeout.
            assertTrue(System.currentTimeMillis() - start >= 900, "the deadline came early");
        }
    }

    // postdata=file://path sends the file (also under the default form content type); logfile gets both bodies
    @Test
    void postSendsFileAndLogsTraffic(@TempDir Path dir) throws Exception {
        String data = "a=1&b=two words\nline 2\n";
        Path file = dir.resolve("data.txt");
        Files.write(file, data.getBytes(StandardCharsets.US_ASCII));
        Path log = dir.resolve("traffic.log");

        Hashtable out = run(new Post(), "url=" + base + "/p", "postdata=file://" + file, "logfile=" + log);
        // The server echoes the byte count it got, here "got 23", which shows the whole file,
        // newlines included, went into the body.
        assertEquals("got " + data.length(), out.get("content"));
        assertEquals("POST", request(0)[0]);
        assertEquals(data, request(0)[4]);

        String logged = new String(Files.readAllBytes(log), StandardCharsets.US_ASCII);
        // The log must hold a client block before a server block. The client block ends with the
        // sent body plus CRLF, and the file ends with the reply body right after a closing
        // bracket.
        int client = logged.indexOf("[Client ");
        int server = logged.indexOf("[Server ");
        assertTrue(client >= 0 && server > client, logged);
        assertTrue(logged.substring(client, server).endsWith("]" + data + "\r\n"), logged);
        assertTrue(logged.endsWith("]got " + data.length()), logged);

        // a second run adds to the log
        run(new Post(), "url=" + base + "/p", "postdata=x", "contenttype=text/plain", "logfile=" + log);
        String again = new String(Files.readAllBytes(log), StandardCharsets.US_ASCII);
        // The new entries follow the old text unchanged: the one-byte body x, then a server block
        // that ends in "got 1".
        assertTrue(again.startsWith(logged) && again.contains("]x\r\n[Server ") && again.endsWith("]got 1"), again);
    }

    // in restricted mode Post, like Put, sends a file:// postdata as it is and reads no local file
    @Test
    void restrictedPostReadsNoLocalFile(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("secret.txt"), "local text".getBytes(StandardCharsets.US_ASCII));
        // Setting this system property puts the host into restricted mode for the call; the
        // finally block clears it so that later tests run unrestricted.
        System.setProperty("com.google.appengine.runtime.version", "1");
        try {
            run(new Post(), "url=" + base + "/p", "postdata=file://" + file, "contenttype=text/plain",
                    "proxyport=", "firewallport=");
        } finally {
            System.clearProperty("com.google.appengine.runtime.version");
        }
        assertEquals("file://" + file, request(0)[4]);
    }
}
