/*
 * Sets up small local servers that each speak one protocol with fixed test credentials, then runs
 * Get against them through get(), which mirrors the host's run. authServer checks Basic and Digest
 * and echoes Authorization. ntlmServer, proxy and socks5 are raw ServerSocket loops on daemon
 * threads; each parses just enough of its protocol and then hands the byte streams to pipe.
 * Helpers such as readHead, header, param, field and le16 pull apart what the client sent so each
 * server can verify it, and proxy and socks5 append to a shared list so tests can assert the order
 * of connections. The https test builds its certificate chain by running keytool in a temp
 * directory.
 */
package belvomex.obrilix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ObriLix.Md5Digest;
import belvomex.RSBContext;
import belvomex.RSBHost;

/**
 * Get's options that cross the security and proxy layers, run as the host runs them: https trust,
 * the auth schemes, OAuth headers, and the HTTP proxy, tunnel and SOCKS5 firewall.
 */
class SecurityPathsTest {

    /** Runs Get with the host's inputs (defaults of info() plus args); fails after 15 s. */
    static Map<String, String> get(String... args) {
        return assertTimeoutPreemptively(Duration.ofSeconds(15), () -> {
            Get op = new Get();
            RSBContext ctx = RSBHost.context(op, args, 0);
            op.exec(ctx);
            Map<String, String> out = new HashMap<>();
            // A repeated output name keeps its last value here, because put overwrites.
            for (Object o : ctx.getOutputs()) out.put(((String[])o)[0], ((String[])o)[1]);
            return out;
        });
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5(String s) throws Exception {
        // Gives lowercase hex, the form Digest hashes are compared in.
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, whereas 0 would start a chunked one,
        // so empty 401 replies end cleanly.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    static String param(String header, String name) {
        // The name must follow a space or comma, so a lookup of nonce does not match inside
        // cnonce. The value stops at a quote or comma, and a missing name returns "".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[ ,]" + name + "=\"?([^\",]*)").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    /** /basic and /digest demand alice:secret; /echo answers with the Authorization header. */
    static HttpServer authServer() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            try {
                if (path.equals("/echo")) {
                    reply(ex, 200, String.valueOf(auth));
                } else if (path.equals("/basic")) {
                    if (("Basic " + b64("alice:secret")).equals(auth)) { reply(ex, 200, "basic ok"); return; }
                    ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"t\"");
                    reply(ex, 401, "");
                } else {
                    if (auth != null && auth.startsWith("Digest ")) {
                        // Digest check: ha1 is md5 of user:realm:password, ha2 is md5 of GET:uri,
                        // and with qop auth the expected response is
                        // md5(ha1:nonce:nc:cnonce:auth:ha2). The nonce is the fixed one from the
                        // challenge below; nc and cnonce come from the client's header.
                        String ha1 = md5("alice:t:secret"), ha2 = md5("GET:" + param(auth, "uri"));
                        String want = md5(ha1 + ":n0nce:" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":auth:" + ha2);
                        // The uri in the header must equal the request path, so a response
                        // computed for another path is refused.
                        if (param(auth, "username").equals("alice") && param(auth, "uri").equals(path)
                                && want.equals(param(auth, "response"))) { reply(ex, 200, "digest ok"); return; }
                    }
                    // Any unauthenticated or failed Digest attempt gets this challenge again with
                    // a 401.
                    ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"t\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5");
                    reply(ex, 401, "");
                }
            } catch (Exception e) {
                // An exception during the checks becomes a 500 carrying its text, so it shows in
                // the failing test instead of as a dropped connection.
                reply(ex, 500, e.toString());
            }
        });
        s.start();
        return s;
    }

    static void exec(File dir, String... cmd) throws Exception {
        // Output is merged and read to the end before waitFor, so a chatty keytool cannot block on
        // a full pipe. A non-zero exit fails with the command line as the message.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), String.join(" ", cmd));
    }

    @Test
    void httpsTrustAndCertificateOutputs(@TempDir Path dir) throws Exception {
        // a server certificate for 127.0.0.1 signed by a test CA, made with keytool
        String kt = System.getProperty("java.home") + "/bin/keytool";
        String[] ks = {"-storetype", "PKCS12", "-keystore", "s.p12", "-storepass", "changeit"};
        File d = dir.toFile();
        // bc:c marks the first key pair as a CA, so the certificate it signs forms a chain with a
        // recognisable issuer.
        exec(d, cat(new String[]{kt, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA", "-ext", "bc:c"}, ks));
        exec(d, cat(new String[]{kt, "-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-dname", "CN=127.0.0.1, O=Srv"}, ks));
        // certreq output feeds gencert, which signs it with the CA key. importcert then replaces
        // srv's self-signed certificate with the signed reply, so srv's chain holds the server
        // certificate followed by the CA.
        List<Process> pipe = ProcessBuilder.startPipeline(Arrays.asList(
                new ProcessBuilder(cat(new String[]{kt, "-certreq", "-alias", "srv"}, ks)).directory(d),
                new ProcessBuilder(cat(new String[]{kt, "-gencert", "-alias", "ca", "-rfc"}, ks)).directory(d),
                new ProcessBuilder(cat(new String[]{kt, "-importcert", "-alias", "srv"}, ks)).directory(d)));
        // Each stage of the pipeline must exit 0, or the keystore would not hold the signed chain.
        for (Process p : pipe) assertEquals(0, p.waitFor());
        // Deleting the CA entry leaves srv as the only key entry the server can present.
        exec(d, cat(new String[]{kt, "-delete", "-alias", "ca"}, ks));

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(d, "s.p12"))) { store.load(in, "changeit".toCharArray()); }
        Certificate[] chain = store.getCertificateChain("srv");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "changeit".toCharArray());
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the platform defaults; a server only
        // needs its key managers here.
        sc.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(sc));
        s.createContext("/", ex -> reply(ex, 200, "secure"));
        s.start();
        try {
            String url = "url=https://127.0.0.1:" + s.getAddress().getPort() + "/";
            byte[] der = chain[0].getEncoded();
            // Both fingerprints are over the DER of the server certificate. SHA-1 is uppercased
            // and MD5 left lowercase, so both cases of hex are exercised.
            String sha1 = hex(MessageDigest.getInstance("SHA-1").digest(der)).toUpperCase();
            String md5 = hex(MessageDigest.getInstance("MD5").digest(der));
            // the PEM as the host's one-line input carries it: lines joined by spaces
            String pem = "-----BEGIN CERTIFICATE----- "
                    + Base64.getMimeEncoder(72, " ".getBytes()).encodeToString(der) + " -----END CERTIFICATE-----";
            // Each accepted form (SHA-1 fingerprint, MD5 fingerprint, PEM text and "*") must let
            // the request through and yield the issuer and subject of the server certificate.
            for (String trusted : new String[]{sha1, md5, pem, "*"}) {
                Map<String, String> out = get(url, "sslservercert=" + trusted);
                assertEquals("200", out.get("statuscode"));
                assertEquals("secure", out.get("content"));
                assertEquals("CN=Test CA", out.get("ssl:issuer"));
                assertEquals("CN=127.0.0.1, O=Srv", out.get("ssl:subject"));
            }
            // the CA's own certificate is another certificate; the platform does not trust the test CA
            String other = hex(MessageDigest.getInstance("SHA-1").digest(chain[1].getEncoded()));
            assertThrows(RuntimeException.class, () -> get(url, "sslservercert=" + other));
            // Without sslservercert the default trust applies, and it does not include the test
            // CA.
            assertThrows(RuntimeException.class, () -> get(url));
        } finally {
            s.stop(0);
        }
    }

    static String[] cat(String[] a, String[] b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static int le16(byte[] b, int i) {
        // Reads two bytes little-endian; for example, 0x30 then 0x00 gives 48.
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    static byte[] field(byte[] msg, int at) {
        // A field descriptor holds a 16-bit length at at and a 32-bit offset at at+4. The bytes
        // are copied from that offset for that length.
        int off = le16(msg, at + 4) | le16(msg, at + 6) << 16;
        return Arrays.copyOfRange(msg, off, off + le16(msg, at));
    }

    static byte[] hmacMd5(byte[] key, byte[]... data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        for (byte[] d : data) mac.update(d);
        return mac.doFinal();
    }

    static String readHead(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        // It reads one byte at a time so nothing past the blank line is consumed, because proxy
        // later pipes the rest of the same stream. At end of stream it returns what it has, which
        // is "" on a closed connection.
        while ((c = in.read()) >= 0) {
            head.write(c);
            byte[] h = head.toByteArray();
            if (h.length >= 4 && h[h.length - 4] == '\r' && h[h.length - 3] == '\n' && h[h.length - 2] == '\r' && h[h.length - 1] == '\n') break;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    static String header(String head, String name) {
        for (String line : head.split("\r\n"))
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return line.substring(name.length() + 1).trim();
        return null;
    }

    /**
     * NTLM over one kept-alive connection: 401 with "NTLM", a type 2 challenge for the type 1
     * message, and for the type 3 message a check of its NTLMv2 response for alice:secret.
     */
    static ServerSocket ntlmServer() throws Exception {
        ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        byte[] challenge = {1, 2, 3, 4, 5, 6, 7, 8};
        // The challenge message gets the signature at 0 and type 2 at byte 8, then the eight
        // challenge bytes at 24. The info block is appended at 48, with its length written at 40
        // and 42 and its offset at 44.
        byte[] info = {2, 0, 2, 0, 'D', 0, 0, 0, 0, 0};
        byte[] type2 = new byte[48 + info.length];
        System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.ISO_8859_1), 0, type2, 0, 8);
        type2[8] = 2;
        type2[20] = 1;  // unicode
        type2[22] = (byte)0x88;
        System.arraycopy(challenge, 0, type2, 24, 8);
        type2[40] = type2[42] = (byte)info.length;
        type2[44] = 48;
        System.arraycopy(info, 0, type2, 48, info.length);
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                // Connections are served one at a time; try-with-resources closes each when it
                // ends or fails, and the loop then accepts the next.
                try (Socket c = ss.accept()) {
                    // A 10 s read timeout sends a stalled client into the catch instead of holding
                    // the thread.
                    c.setSoTimeout(10000);
                    InputStream in = c.getInputStream();
                    OutputStream out = c.getOutputStream();
                    String head;
                    // Every request on the kept-alive connection gets a reply; an empty head means
                    // the client closed.
                    while (!(head = readHead(in)).isEmpty()) {
                        String auth = header(head, "Authorization");
                        // The default reply is a 401 offering NTLM without a token, used when
                        // there is no NTLM Authorization header.
                        String resp = "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: NTLM\r\nContent-Length: 0\r\n\r\n";
                        if (auth != null && auth.startsWith("NTLM ")) {
                            byte[] m = Base64.getDecoder().decode(auth.substring(5).trim());
                            // Byte 8 is the message type: type 1 is answered with the challenge,
                            // and type 3 is checked below.
                            if (m[8] == 1) {
                                resp = "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: NTLM "
                                        + Base64.getEncoder().encodeToString(type2) + "\r\nContent-Length: 0\r\n\r\n";
                            } else if (m[8] == 3) {
                                // The response field is read from descriptor 20, the domain from
                                // 28 and the user from 36. v2 is HMAC-MD5 keyed by the password
                                // hash over the uppercased user plus the domain. The first 16
                                // bytes of the response must equal HMAC-MD5 keyed by v2 over the
                                // challenge and then the rest of the response.
                                byte[] nt = field(m, 20);
                                byte[] ntHash = new Md5Digest().digest("secret".getBytes("UTF-16LE"));
                                String user = new String(field(m, 36), "UTF-16LE"), domain = new String(field(m, 28), "UTF-16LE");
                                byte[] v2 = hmacMd5(ntHash, (user.toUpperCase() + domain).getBytes("UTF-16LE"));
                                byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
                                boolean ok = user.equals("alice") && nt.length > 16
                                        && Arrays.equals(hmacMd5(v2, challenge, blob), Arrays.copyOf(nt, 16));
                                // Each Content-Length matches its body, seven bytes and three
                                // bytes, so the client can read the reply and still reuse the
                                // connection.
                                resp = ok ? "HTTP/1.1 200 OK\r\nContent-Length: 7\r\n\r\nntlm ok"
                                          : "HTTP/1.1 403 Forbidden\r\nContent-Length: 3\r\n\r\nbad";
                            }
                        }
                        out.write(resp.getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                    }
                } catch (Exception e) {
                    // next connection
                }
            }
        });
        // Daemon threads do not keep the JVM alive if a test ends without closing the socket.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    @Test
    void basicDigestAndNtlmAuthSchemes() throws Exception {
        HttpServer s = authServer();
        ServerSocket ntlm = ntlmServer();
        try {
            String base = "url=http://127.0.0.1:" + s.getAddress().getPort();
            Map<String, String> out = get(base + "/basic", "user=alice", "password=secret", "authscheme=BASIC");
            assertEquals("200", out.get("statuscode"));
            assertEquals("basic ok", out.get("content"));
            out = get(base + "/digest", "user=alice", "password=secret", "authscheme=DIGEST");
            assertEquals("200", out.get("statuscode"));
            assertEquals("digest ok", out.get("content"));
            // NTLM uses the raw socket server because its handshake has to stay on one connection.
            out = get("url=http://127.0.0.1:" + ntlm.getLocalPort() + "/", "user=alice", "password=secret", "authscheme=NTLM");
            assertEquals("200", out.get("statuscode"));
            assertEquals("ntlm ok", out.get("content"));
            // a wrong password ends in the operation's error with the server's refusal
            Exception bad = assertThrows(RuntimeException.class,
                    () -> get(base + "/digest", "user=alice", "password=wrong", "authscheme=DIGEST"));
            // The digest is computed with the wrong password, so the server keeps answering 401
            // and that status appears in the error.
            assertTrue(bad.getMessage().contains("401"), bad.getMessage());
        } finally {
            s.stop(0);
            ntlm.close();
        }
    }

    @Test
    void oauthPlaintextAndBearerHeaders() throws Exception {
        HttpServer s = authServer();
        try {
            String url = "url=http://127.0.0.1:" + s.getAddress().getPort() + "/echo";
            // With version 1.0 and PLAINTEXT, /echo returns the OAuth header Get sent, so its
            // parameters can be read with param.
            String auth = get(url, "version=1.0", "sign_method=PLAINTEXT", "client_id=ck", "client_secret=cs",
                    "token=tk", "token_secret=ts").get("content");
            assertTrue(auth.startsWith("OAuth "), auth);
            assertEquals("PLAINTEXT", param(auth, "oauth_signature_method"));
            assertEquals("ck", param(auth, "oauth_consumer_key"));
            assertEquals("tk", param(auth, "oauth_token"));
            // PLAINTEXT: the client secret and token secret joined by '&', encoded in the header
            assertEquals("cs%26ts", param(auth, "oauth_signature"));
            // Version 2.0 with only a token sends a Bearer header.
            assertEquals("Bearer tk", get(url, "version=2.0", "token=tk").get("content"));
        } finally {
            s.stop(0);
        }
    }

    static void pipe(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                // transferTo copies until end of stream, and closing out afterwards passes that
                // end on to the other side.
                in.transferTo(out);
                out.close();
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * An HTTP proxy that demands Basic pu:pp and forwards absolute-URI requests, and answers
     * CONNECT (with the same credentials) by tunnelling; it notes every request line.
     */
    static ServerSocket proxy(List<String> seen) throws Exception {
        ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    // The accepted socket is not closed at the end of the iteration, because the
                    // pipe threads keep using it.
                    Socket c = ss.accept();
                    c.setSoTimeout(10000);
                    InputStream in = c.getInputStream();
                    String head = readHead(in);
                    // The first line of the head is the request line, recorded so tests can check
                    // what reached the proxy.
                    String line = head.substring(0, head.indexOf("\r\n"));
                    seen.add(line);
                    // Missing or wrong credentials get a 407 and the connection is closed, which
                    // is how Get sees the refusal.
                    if (!("Basic " + b64("pu:pp")).equals(header(head, "Proxy-Authorization"))) {
                        c.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                                + "Proxy-Authenticate: Basic realm=\"p\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                        c.close();
                        continue;
                    }
                    String[] parts = line.split(" ");
                    String target = parts[0].equals("CONNECT") ? parts[1] : parts[1].substring(7, parts[1].indexOf('/', 7));
                    int colon = target.indexOf(':');
                    Socket up = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
                    if (parts[0].equals("CONNECT")) {
                        // After the 200, raw bytes flow both ways, so whatever the client speaks
                        // runs through the tunnel.
                        c.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                    } else {
                        // The forwarded request swaps the absolute URI for its path and keeps the
                        // rest of the head, headers and blank line included; any body follows
                        // through pipe.
                        String rest = head.substring(head.indexOf("\r\n"));
                        up.getOutputStream().write((parts[0] + " " + parts[1].substring(parts[1].indexOf('/', 7)) + " " + parts[2] + rest)
                                .getBytes(StandardCharsets.ISO_8859_1));
                    }
                    pipe(in, up.getOutputStream());
                    pipe(up.getInputStream(), c.getOutputStream());
                } catch (Exception e) {
                    // next connection
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /** A SOCKS5 server that accepts only user/password su:sp and connects to an IPv4 address. */
    static ServerSocket socks5(List<String> seen) throws Exception {
        ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    c.setSoTimeout(10000);
                    java.io.DataInputStream in = new java.io.DataInputStream(c.getInputStream());
                    OutputStream out = c.getOutputStream();
                    // The greeting is version, method count, then the methods. If the version byte
                    // is not 5, no methods are read and negotiation goes on anyway.
                    byte[] methods = new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0];
                    in.readFully(methods);
                    // Selects username/password authentication (method 2) whatever the client
                    // offered.
                    out.write(new byte[]{5, 2});
                    // The version byte of the authentication sub-negotiation is read and ignored.
                    in.readUnsignedByte();
                    byte[] u = new byte[in.readUnsignedByte()];
                    in.readFully(u);
                    byte[] p = new byte[in.readUnsignedByte()];
                    in.readFully(p);
                    boolean ok = new String(u).equals("su") && new String(p).equals("sp");
                    // Status 0 means success; on failure the connection is closed right after the
                    // reply.
                    out.write(new byte[]{1, (byte)(ok ? 0 : 1)});
                    if (!ok) { c.close(); continue; }
                    // The request header is version, command, reserved and address type. Type 3 is
                    // a domain name preceded by its length byte; every other type is read as four
                    // IPv4 bytes.
                    byte[] req = new byte[4];
                    in.readFully(req);
                    byte[] addr = new byte[req[3] == 3 ? in.readUnsignedByte() : 4];
                    in.readFully(addr);
                    int port = in.readUnsignedShort();
                    String host = req[3] == 3 ? new String(addr) : java.net.InetAddress.getByAddress(addr).getHostAddress();
                    seen.add("SOCKS5 " + host + ":" + port);
                    Socket up = new Socket(host, port);
                    out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, (byte)(port >> 8), (byte)port});
                    pipe(in, up.getOutputStream());
                    pipe(up.getInputStream(), out);
                } catch (Exception e) {
                    // next connection
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return ss;
    }

    @Test
    void proxyTunnelAndSocks5() throws Exception {
        HttpServer s = authServer();
        // A CopyOnWriteArrayList is used because server threads add entries while the test thread
        // reads them.
        List<String> seen = new CopyOnWriteArrayList<>();
        ServerSocket proxy = proxy(seen);
        ServerSocket socks = socks5(seen);
        try {
            String target = "127.0.0.1:" + s.getAddress().getPort();
            String url = "url=http://" + target + "/echo";
            String pp = String.valueOf(proxy.getLocalPort());
            Map<String, String> out = get(url, "proxyserver=127.0.0.1", "proxyport=" + pp, "proxyuser=pu", "proxypassword=pp");
            assertEquals("200", out.get("statuscode"));
            // Entry 0 shows the proxy received an absolute-URI request line.
            assertEquals("GET http://" + target + "/echo HTTP/1.1", seen.get(0));
            // without the proxy's credentials the proxy's 407 ends in the operation's error
            Exception refused = assertThrows(RuntimeException.class, () -> get(url, "proxyserver=127.0.0.1", "proxyport=" + pp));
            assertTrue(refused.getMessage().contains("407"), refused.getMessage());

            out = get(url, "firewalltype=TUNNEL", "firewallserver=127.0.0.1", "firewallport=" + pp,
                    "firewalluser=pu", "firewallpassword=pp");
            assertEquals("200", out.get("statuscode"));
            // Entry 2 is the tunnel's CONNECT, sent with an HTTP/1.0 request line.
            assertEquals("CONNECT " + target + " HTTP/1.0", seen.get(2));

            out = get(url, "firewalltype=SOCKS5", "firewallserver=127.0.0.1", "firewallport=" + socks.getLocalPort(),
                    "firewalluser=su", "firewallpassword=sp");
            assertEquals("200", out.get("statuscode"));
            // The SOCKS server records the target as the IPv4 address and port Get asked for.
            assertEquals("SOCKS5 " + target, seen.get(3));
            // With the wrong password the SOCKS server refuses and closes, so Get must fail.
            assertThrows(RuntimeException.class, () -> get(url, "firewalltype=SOCKS5", "firewallserver=127.0.0.1",
                    "firewallport=" + socks.getLocalPort(), "firewalluser=su", "firewallpassword=bad"));
        } finally {
            s.stop(0);
            proxy.close();
            socks.close();
        }
    }
}
