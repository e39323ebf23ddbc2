/*
 * Exercises the multipart/form-data parser and its helpers on bodies built in memory. The cases
 * are a browser-style upload with a text file, a UTF-8 field and a binary file, and single-byte
 * reads from the delimiter stream around its internal buffer edge. They also cover header
 * callbacks with part indexes, header independence after clone, parameter-parsing edge cases and
 * temp file creation. part writes each section as delimiter line, headers, blank line, content and
 * CRLF, and each test ends the body with the closing delimiter.
 */
package ObriLix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartFormDataTest {

    static final String BOUNDARY = "----WebKitFormBoundary7MA4YWxkTrZu0gW";

    static byte[] bin() {
        // All 256 byte values, followed by CRLF runs and "--", give content that looks like the
        // start of a delimiter without being followed by the boundary.
        byte[] b = new byte[256 + 6];
        for (int i = 0; i < 256; i++) b[i] = (byte)i;
        // CR/LF runs and a fake delimiter start inside the data
        byte[] tail = "\r\n\r\n--".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tail, 0, b, 256, tail.length);
        return b;
    }

    static void part(ByteArrayOutputStream out, String disposition, String type, byte[] body) {
        // The head is encoded as UTF-8, so the non-ASCII filename arrives as UTF-8 bytes, which
        // parse decodes with the "UTF-8" charset it is given.
        String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                + (type != null ? "Content-Type: " + type + "\r\n" : "") + "\r\n";
        out.writeBytes(head.getBytes(StandardCharsets.UTF_8));
        out.writeBytes(body);
        // This CRLF belongs to the next delimiter, so the parsed body must exclude it, while a
        // body's own trailing CRLF, as in text, must be kept.
        out.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void parsesBrowserUpload() {
        byte[] text = "line one\r\nline two\r\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part(out, "name=\"file1\"; filename=\"n\u00f6tes.txt\"", "text/plain", text);
        part(out, "name=\"comment\"", null, "hello w\u00f6rld".getBytes(StandardCharsets.UTF_8));
        part(out, "name=\"file2\"; filename=\"data.bin\"", "application/octet-stream", bin());
        out.writeBytes(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));

        HttpResponseData[] parts = MultipartFormData.parse(out.toByteArray(),
                "Content-Type: multipart/form-data; boundary=" + BOUNDARY, "UTF-8").getParts();

        assertEquals(3, parts.length);
        assertEquals("file1", parts[0].getName());
        assertEquals("n\u00f6tes.txt", parts[0].getFileName());
        assertArrayEquals(text, parts[0].getBody());
        assertEquals("comment", parts[1].getName());
        // A part with no filename yields an empty string, not null.
        assertEquals("", parts[1].getFileName());
        assertEquals("hello w\u00f6rld", new String(parts[1].getBody(), StandardCharsets.UTF_8));
        assertEquals("file2", parts[2].getName());
        assertEquals("data.bin", parts[2].getFileName());
        assertArrayEquals(bin(), parts[2].getBody());
    }

    @Test
    void delimitedStreamReadsSingleBytes() throws Exception {
        byte[] delim = "\r\n--b".getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[25000];
        for (int i = 0; i < data.length; i++) data[i] = (byte)i;
        // the delimiter ends within its own length of the first 20000-byte buffer's end
        System.arraycopy(delim, 0, data, 19994, delim.length);
        DelimitedInputStream in = new DelimitedInputStream(new ByteArrayInputStream(data), delim);
        for (int i = 0; i < data.length; i++) {
            // read returns -2 at the delimiter's first byte and consumes the rest of it, so the
            // index jumps by 4 and the next byte expected is data[19999].
            assertEquals(i == 19994 ? -2 : data[i] & 0xFF, in.read(), "at " + i);
            if (i == 19994) i += delim.length - 1;
        }
        // Once every byte has been read, read returns -1 for end of stream.
        assertEquals(-1, in.read());
    }

    @Test
    void listenerGetsEachPartsIndex() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part(out, "name=\"a\"", null, "1".getBytes(StandardCharsets.UTF_8));
        part(out, "name=\"b\"", null, "2".getBytes(StandardCharsets.UTF_8));
        out.writeBytes(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        StringBuffer seen = new StringBuffer();
        MimeMessage m = new MimeMessage(new DataHandler() {
            public void onProgress(int percent) {}
            public void onHeader(int index, String name, byte[] value) { seen.append(index + " " + name + "\n"); }
        }, new Object());
        m.setRawHeaders("Content-Type: multipart/form-data; boundary=" + BOUNDARY);
        m.setPartData(out.toByteArray());
        m.parse();
        // The message's own Content-Type comes first with index -1, then each part's
        // Content-Disposition with its index counting from 0.
        assertEquals("-1 Content-Type\n0 Content-Disposition\n1 Content-Disposition\n", seen.toString());
    }

    @Test
    void cloneKeepsOwnHeaders() throws Exception {
        MimePart p = new MimePart();
        p.setRawHeaders("Content-Type: text/plain\r\nX-A: 1");
        MimePart c = (MimePart)p.clone();
        c.setRawHeaders("X-B: 2");
        // setRawHeaders on the clone leaves the original untouched, and each stored line gets a
        // CRLF ending, so "X-A: 1" comes back as "X-A: 1\r\n".
        assertEquals("Content-Type: text/plain\r\nX-A: 1\r\n", p.getRawHeaders());
        assertEquals("X-B: 2\r\n", c.getRawHeaders());
    }

    @Test
    void parametersWithLoneQuoteOrEmptyBrackets() {
        // A lone opening quote gives an empty value rather than an exception.
        assertEquals("", new ParsedParameter("a=\"").getValue());
        // Both parameter classes drop the "[]" suffix from the name.
        assertEquals("arr", new ParsedParameter("arr[]=1").getName());
        assertEquals("arr", new HeaderParameter("arr[]=1").getName());
    }

    @Test
    void tempFileNamerCreatesEachFile(@TempDir Path dir) {
        TempFileNamer n = new TempFileNamer();
        File a = n.createTempFile(dir.toString());
        File b = n.createTempFile(dir.toString());
        assertTrue(a.isFile() && b.isFile());
        // Two calls in one directory must give two distinct files, both created on disk.
        assertNotEquals(a, b);
    }
}
