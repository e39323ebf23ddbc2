/*
 * Runs the Get, Post, Put, Upload and Form operations against a JDK HttpServer on a loopback port.
 * Each test checks both the request the server received and the outputs the operation wrote to its
 * context. A single handler records the method, raw query, several request headers and the whole
 * body into fields, then answers with a fixed body, a Set-Cookie and two other headers; each test
 * reads the last request from those fields after run returns. Arguments are passed as name=value
 * strings. Form and multipart bodies are parsed strictly here, so encoding mistakes fail the test.
 * The OAuth 1.0 test recomputes the HMAC-SHA1 signature with javax.crypto and compares it with the
 * one sent.
 */
package belvomex.obrilix;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import belvomex.RSBContext;
import belvomex.RSBHost;
import belvomex.RSBOperation;

/**
 * Each test is failed if it runs longer than 20 seconds.
 */
@Timeout(20)
class OperationsTest {
    HttpServer server;
    /**
     * The handler writes these fields on a server thread; tests read them only after run has
     * returned.
     */
    String url, method, query, reqType, cookie, xreq, auth;
    byte[] body;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            method = ex.getRequestMethod();
            query = ex.getRequestURI().getRawQuery();
            reqType = ex.getRequestHeaders().getFirst("Content-Type");
            cookie = ex.getRequestHeaders().getFirst("Cookie");
            xreq = ex.getRequestHeaders().getFirst("X-Req");
            auth = ex.getRequestHeaders().getFirst("Authorization");
            // The whole request body is read before the response is sent, so the upload is fully
            // received first.
            body = ex.getRequestBody().readAllBytes();
            byte[] out = "served ok".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
            ex.getResponseHeaders().add("X-Test", "hello");
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // The context "/" matches any path, so "/path" reaches the same handler.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/path";
    }

    @AfterEach
    void stop() { server.stop(0); }

    static RSBContext run(RSBOperation op, String... args) {
        RSBContext ctx = RSBHost.context(op, args, 0);
        // Tests read the server fields right after this, so they rely on exec finishing the
        // request before it returns.
        op.exec(ctx);
        return ctx;
    }

    static String out(RSBContext ctx, String name) {
        // Outputs are two-element String arrays of name and value. The first match wins, and null
        // means the name was not output.
        for (Object o : ctx.getOutputs()) if (((String[])o)[0].equals(name)) return ((String[])o)[1];
        return null;
    }

    static void served(RSBContext ctx) {
        assertEquals("200", out(ctx, "statuscode"));
        assertEquals("served ok", out(ctx, "content"));
    }

    String text() { return new String(body, StandardCharsets.UTF_8); }

    static Map<String, String> form(String s) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            // The limit of 2 keeps any '=' inside a value, and decoding turns "x+y%26z" back into
            // "x y&z"; a pair without '=' makes p[1] throw.
            m.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
        }
        return m;
    }

    // strict multipart/form-data parse: CRLF lines, a delimiter before each part, a closing delimiter;
    // gives name -> content, and name + ":filename" -> the part's filename
    Map<String, String> multipart() {
        // The boundary may be quoted, but the content type must hold nothing besides
        // multipart/form-data and the boundary.
        Matcher bm = Pattern.compile("^multipart/form-data; *boundary=\"?([^\";]+)\"?$").matcher(reqType);
        assertTrue(bm.find(), reqType);
        String d = "--" + bm.group(1), s = new String(body, StandardCharsets.ISO_8859_1);
        if (s.startsWith("\r\n")) s = s.substring(2);        // empty preamble
        assertTrue(s.startsWith(d + "\r\n"), s);
        int end = s.lastIndexOf("\r\n" + d + "--");
        // Only an optional CRLF may follow the closing delimiter, and end > 0 means at least one
        // part lies before it.
        assertTrue(end > 0 && s.substring(end + d.length() + 4).matches("(\r\n)?"), s);
        Map<String, String> parts = new HashMap<>();
        // A limit of -1 keeps empty trailing pieces, so an empty part is still seen and fails the
        // h > 0 check.
        for (String p : s.substring(d.length() + 2, end).split(Pattern.quote("\r\n" + d + "\r\n"), -1)) {
            int h = p.indexOf("\r\n\r\n");
            assertTrue(h > 0, p);
            String head = p.substring(0, h);
            // Header lines must be separated by CRLF only; a bare LF fails the test.
            assertFalse(head.replace("\r\n", "").contains("\n"), head);
            Matcher n = Pattern.compile("^Content-Disposition: form-data; name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?",
                    Pattern.MULTILINE).matcher(head);
            assertTrue(n.find(), head);
            // The content runs from after the blank line to the next delimiter's CRLF, so CRLFs
            // inside a file come through unchanged.
            parts.put(n.group(1), p.substring(h + 4));
            if (n.group(3) != null) parts.put(n.group(1) + ":filename", n.group(3));
        }
        return parts;
    }

    @Test
    void getSendsHeadersAndCookiesAndOutputsResponse() {
        RSBContext ctx = run(new Get(), "url=" + url, "header:name=X-Req", "header:value=v1", "cookie:c1=cv1");
        assertEquals("GET", method);
        assertEquals("v1", xreq);
        assertTrue(cookie != null && cookie.contains("c1=cv1"), cookie);
        served(ctx);
        // Response header names appear lowercased without the hyphen: X-Test becomes header:xtest
        // and Content-Type becomes header:contenttype.
        assertEquals("hello", out(ctx, "header:xtest"));
        assertTrue(out(ctx, "header:contenttype").startsWith("text/plain"));
        assertTrue(out(ctx, "cookie:sid").startsWith("abc123"), out(ctx, "cookie:sid"));
        assertTrue(out(ctx, "allcookies").contains("sid=abc123"));
        assertEquals(1, ctx.getItems().size());
    }

    @Test
    void postSendsDataAsGivenOrParamPairsFormEncoded() throws Exception {
        served(run(new Post(), "url=" + url, "postdata={\"a\": 1}", "contenttype=application/json"));
        assertEquals("POST", method);
        assertEquals("application/json", reqType);
        assertEquals("{\"a\": 1}", text());

        // paramname and paramvalue pair up by order, and "x y&z" must be percent-encoded so that
        // '&' does not split the pair.
        served(run(new Post(), "url=" + url, "paramname=a", "paramvalue=1", "paramname=b", "paramvalue=x y&z"));
        assertEquals("POST", method);
        assertEquals("application/x-www-form-urlencoded", reqType);
        assertEquals(Map.of("a", "1", "b", "x y&z"), form(text()));

        RuntimeException e = assertThrows(RuntimeException.class,
                () -> run(new Post(), "url=" + url, "paramname=a", "paramname=b", "paramvalue=1"));
        assertTrue(e.getMessage().contains("Mismatch"), e.getMessage());
    }

    @Test
    void putSendsDataWithItsContentType() {
        served(run(new Put(), "url=" + url, "putdata=<p>hi</p>", "contenttype=text/html"));
        assertEquals("PUT", method);
        assertEquals("text/html", reqType);
        assertEquals("<p>hi</p>", text());
    }

    @Test
    void uploadSendsFilesAndFieldsAsMultipartParts(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "first\r\nfile");
        Path b = Files.write(dir.resolve("b.bin"), new byte[]{0, 1, 2, (byte)0xff, '\n'});
        served(run(new Upload(), "url=" + url, "file:a=" + a, "file:b=" + b, "form:x=field value"));
        assertEquals("POST", method);
        Map<String, String> p = multipart();
        assertEquals("first\r\nfile", p.get("a"));
        assertEquals(new String(Files.readAllBytes(b), StandardCharsets.ISO_8859_1), p.get("b"));
        // The filename sent is the path exactly as given, not just its last segment.
        assertEquals(a.toString(), p.get("a:filename"));
        assertEquals(b.toString(), p.get("b:filename"));
        assertEquals("field value", p.get("x"));
        // Five entries are the three field values plus the two filename entries.
        assertEquals(5, p.size());

        // a file that cannot be read ends the upload in an error, and nothing is sent
        method = null;
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> run(new Upload(), "url=" + url, "file:c=" + dir.resolve("none.txt")));
        assertTrue(e.getMessage().contains("none.txt"), e.getMessage());
        assertNull(method);
    }

    @Test
    void formPostsFieldsInEachEncoding() throws Exception {
        served(run(new Form(), "url=" + url, "form:a=1", "form:b=x y"));
        assertEquals("POST", method);
        assertEquals("application/x-www-form-urlencoded", reqType);
        assertEquals(Map.of("a", "1", "b", "x y"), form(text()));

        served(run(new Form(), "url=" + url, "form:a=1", "form:b=x y", "enctype=MULTIPARTFORMDATA"));
        assertEquals("POST", method);
        // Exact map equality with two entries also shows that form fields are sent without
        // filenames.
        assertEquals(Map.of("a", "1", "b", "x y"), multipart());

        served(run(new Form(), "url=" + url, "form:a=1", "form:b=x y", "enctype=QUERYSTRING"));
        assertEquals("GET", method);
        // QUERYSTRING sends a GET with the fields encoded in the query instead of a body.
        assertEquals(Map.of("a", "1", "b", "x y"), form(query));
    }

    @Test
    void oauth10HmacSha1HeaderCarriesAValidSignature() throws Exception {
        served(run(new Get(), "url=" + url + "?q=a%20b", "version=1.0", "client_id=ck", "client_secret=cs",
                "token=tk", "token_secret=ts"));
        assertTrue(auth.startsWith("OAuth "), auth);
        Map<String, String> p = new TreeMap<>();
        // Quoted header parameters are percent-decoded, and the TreeMap keeps them sorted by name,
        // as the signature base string requires.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
        while (m.find()) p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        assertEquals("ck", p.get("oauth_consumer_key"));
        assertEquals("tk", p.get("oauth_token"));
        assertEquals("HMAC-SHA1", p.get("oauth_signature_method"));
        String sig = p.remove("oauth_signature");
        // The URL's query parameter, decoded, joins the oauth parameters in the normalized set.
        p.put("q", "a b");
        StringBuilder norm = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet())
            norm.append(norm.length() > 0 ? "&" : "").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        // The base string is the method, the encoded URL without its query and the encoded
        // parameter string; the key is the consumer secret and the token secret joined by '&'.
        String base = "GET&" + enc(url) + "&" + enc(norm.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("cs&ts".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))), sig);
    }

    static String enc(String s) throws Exception {
        // Turns URLEncoder's form encoding into the percent-encoding OAuth signs: a space becomes
        // %20 instead of '+', '*' becomes %2A, and '~' stays as is.
        return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
