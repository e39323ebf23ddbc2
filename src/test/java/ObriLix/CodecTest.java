/*
 * Tests the package's codecs and helpers: Basic and Digest authorization values, URL component
 * escaping, delivery of an error set from another thread, date parsing, base64, yEnc and
 * XML-entity codecs through both CodecUtil and the component classes, JSON unescaping, rotating
 * file input and string splitting. Expected values come from JDK classes (MessageDigest, Base64,
 * URLDecoder) or from fixed worked examples, so the code is checked against independent results.
 */
package ObriLix;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodecTest {

    /**
     * Lower-case two-digit hex of each byte of the MD5 of the UTF-8 text; this is the reference
     * digestHash must match.
     */
    static String md5Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** BaseRequest.digestHash: MD5 (mode 6) then hex (mode 8), through the engine. */
    static String digestHash(String s) {
        return CodecUtil.newString(CodecUtil.encode(8, CodecUtil.encode(6, CodecUtil.toBytes(s))));
    }

    @Test
    void basicAuthorizationIsOneLineBase64() {
        BaseRequest req = new BaseRequest(null, new Object());
        // long enough to pass a 76-column base64 line; '>' and '?' give '+' and '/'; one pad byte
        String pass = ">>>???".repeat(12) + "ab";
        req.setUsername("u");
        req.setPassword(pass);
        String expected = Base64.getEncoder().encodeToString(("u:" + pass).getBytes(StandardCharsets.UTF_8));
        assertEquals("Basic " + expected, req.getAuthorization());

        req.setUsername("Aladdin");
        req.setPassword("open sesame");
        assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", req.getAuthorization());
    }

    @Test
    void digestHashIsLowercaseMd5Hex() throws Exception {
        // Covers the empty string and non-ASCII text, whose UTF-8 bytes must be hashed.
        for (String s : new String[] { "", "p\u00e4ss\u20ac" })
            assertEquals(md5Hex(s), digestHash(s));
        // nc as BaseRequest builds it: 4 bytes big endian, hex
        assertEquals("00000001",
                CodecUtil.newString(CodecUtil.encode(8, CodecUtil.intToBytesOfLength(1, 4))));
        // RFC 2617 3.5 example, composed as computeDigestResponse does with qop=auth
        String ha1 = digestHash("Mufasa:testrealm@host.com:Circle Of Life");
        String ha2 = digestHash("GET:/dir/index.html");
        assertEquals("6629fae49393a05397450978507c4ef1",
                digestHash(ha1 + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:0a4f113b:auth:" + ha2));
    }

    @Test
    void urlComponentsEncodedPerCallSite() throws Exception {
        BaseRequest req = new BaseRequest(null, new Object());
        // path: '/' kept, '=' '&' ' ' and non-ASCII escaped as UTF-8
        String path = req.encodeUrlComponent("/dir one/x=y&z/caf\u00e9", false);
        // Lower-casing makes the comparison independent of the hex digits' case.
        assertEquals("/dir%20one/x%3dy&z/caf%c3%a9", path.toLowerCase());
        // query: '=' and '&' kept as separators, '/' and ' ' escaped
        String query = req.encodeUrlComponent("a=b c&d=/\u20ac", true);
        assertEquals("a=b%20c&d=%2f%e2%82%ac", query.toLowerCase());
        // Spaces are escaped as %20 rather than '+', so URLDecoder restores the exact input.
        assertEquals("a=b c&d=/\u20ac", URLDecoder.decode(query, StandardCharsets.UTF_8));
        // the settings of one call do not leak into the next
        assertEquals("/a/b%3dc", req.encodeUrlComponent("/a/b=c", false).toLowerCase());
    }

    @Test
    void doEventsThrowsErrorSetFromAnotherThread() {
        // The same lock is given to StatusCodes and notified by the thread, so a doEvents call
        // waiting on it wakes once the error is set.
        Object lock = new Object();
        StatusCodes sc = new StatusCodes(lock);
        // no deadline: only the pending error can end the loop
        ObriLixException set = new ObriLixException(301, "reader failed");
        // The 200 ms delay lets the main thread enter the loop first; an interrupt simply ends the
        // thread.
        Thread t = new Thread(() -> {
            try { Thread.sleep(200); } catch (InterruptedException ie) { return; }
            sc.setError(set);
            synchronized (lock) { lock.notifyAll(); }
        });
        t.start();
        // Without a pending error the loop never ends, so the preemptive timeout turns that case
        // into a failure.
        ObriLixException e = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(
                ObriLixException.class, () -> {
                    sc.beginOperation();
                    while (true)
                        sc.doEvents();
                }));
        // The exact instance set by the other thread must be thrown, not a wrapper.
        assertSame(set, e);
    }

    @Test
    void parsesTwelveAndTwentyFourHourDates() {
        // Cases: 2:30 PM becomes 14:30, 12:30 AM becomes 00:30, a 24-hour time with padded month
        // and day, and the ISO form with 'T'.
        String[][] cases = {
            { "3/5/2024 2:30:00 PM", "2024-03-05 14:30:00" },
            { "3/5/2024 12:30:00 AM", "2024-03-05 00:30:00" },
            { "03/05/2024 14:30:00", "2024-03-05 14:30:00" },
            { "2024-03-05T14:30:00", "2024-03-05 14:30:00" } };
        for (String[] c : cases)
            assertEquals(c[1], HttpDate.formatWithPattern(HttpDate.parseDate(c[0]), "yyyy-MM-dd HH:mm:ss"), c[0]);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Base64Encoder: set the format, then encode (2) or decode (1) the given data. */
    static byte[] base64EncoderCodec(int format, int action, byte[] data) {
        Base64Encoder enc = new Base64Encoder(null, new Object());
        enc.setFormat(format);
        if (action == 2) enc.setDecodedData(data); else enc.setEncodedData(data);
        enc.process(action);
        return action == 2 ? enc.getEncodedData() : enc.getDecodedData();
    }

    @Test
    void urlEncoder2EncodesTheDecodedData() {
        UrlEncoder2 ce = new UrlEncoder2(null, new Object());
        // Format 1 is base64 here, since "abc" encodes to "YWJj".
        ce.setFormat(1);
        ce.setDecodedData(utf8("abc"));
        ce.encode();
        assertEquals("YWJj", CodecUtil.newString(ce.getEncodedData()));
        // Decoding works from the encoded data still held, so clearing the decoded data first
        // shows the result really comes from decoding.
        ce.setDecodedData(new byte[0]);
        ce.decode();
        assertEquals("abc", CodecUtil.newString(ce.getDecodedData()));
    }

    @Test
    void yencDecodesInputEndingWithLineBreak() {
        // The input itself ends in "=\r\n", a byte sequence that also appears in yEnc's own
        // syntax.
        byte[] data = utf8("hello yEnc =\r\n");
        // UrlEncoder2 through CodecUtil
        String enc = CodecUtil.toLatin1String(CodecUtil.encode(5, data));
        assertTrue(enc.startsWith("=ybegin ") && enc.contains("=yend "));
        // A CRLF appended after the encoded text must not change the decoded bytes.
        assertArrayEquals(data, CodecUtil.decode(5, CodecUtil.toLatin1Bytes(enc + "\r\n")));
        // Base64Encoder
        String enc2 = CodecUtil.toLatin1String(base64EncoderCodec(5, 2, data));
        assertArrayEquals(data, base64EncoderCodec(5, 1, CodecUtil.toLatin1Bytes(enc2 + "\r\n")));
    }

    @Test
    void xmlEntitiesDecodeHexReferencesAndRawUtf8() {
        // Hex references in both cases, a decimal reference, a named entity and raw UTF-8 text
        // that must pass through unchanged.
        byte[] in = utf8("&#x41;&#X42; caf\u00e9 &#233;&lt;\u20ac");
        byte[] out = utf8("AB caf\u00e9 \u00e9<\u20ac");
        // Mode 9 must give the same result through CodecUtil and through Base64Encoder.
        assertArrayEquals(out, CodecUtil.decode(9, in));
        assertArrayEquals(out, base64EncoderCodec(9, 1, in));
    }

    @Test
    void jsonStringValuesLoseTheirQuotes() {
        JsonXPathParser p = new JsonXPathParser(null, new Object());
        p.setBuildDom(true);
        p.feed("{\"a\": \"x\\\"y\", \"b\": 2}");
        assertTrue(p.selectPath("/json/a"));
        // escapes stay as written unless unescaping is on
        assertEquals("x\\\"y", p.getText());
        // reset clears the settings as well, so DOM building is turned on again before the second
        // parse.
        p.reset();
        p.setBuildDom(true);
        p.setUnescape(true);
        p.feed("{\"a\": \"x\\\"y\"}");
        assertTrue(p.selectPath("/json/a"));
        assertEquals("x\"y", p.getText());
    }

    @Test
    void rotatingInputNeedsItsFirstFile(@TempDir Path dir) throws Exception {
        String pattern = dir.resolve("part??.txt").toString();
        // Before any file matching the pattern exists, opening the stream must raise.
        assertThrows(ObriLixException.class, () -> new RotatingFileInputStream(pattern));
        Files.write(dir.resolve("part00.txt"), utf8("ab"));
        Files.write(dir.resolve("part01.txt"), utf8("cd"));
        try (RotatingFileInputStream in = new RotatingFileInputStream(pattern)) {
            // The files are read one after another in name order, giving "ab" then "cd".
            assertEquals("abcd", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void splitTrimsAndKeepsTheLastSegment() {
        // With true, each segment is trimmed, so " auth " comes back as "auth".
        assertArrayEquals(new String[] { "auth-int", "auth" }, CodecUtil.split("auth-int, auth ", ",", true));
        // With the fourth argument true, empty segments are kept, including the one after the
        // trailing comma; with false they are dropped.
        assertArrayEquals(new String[] { "a", "", "b", "" }, CodecUtil.split("a,,b,", ",", false, true));
        assertArrayEquals(new String[] { "a", "b" }, CodecUtil.split("a,,b,", ",", false, false));
    }
}
