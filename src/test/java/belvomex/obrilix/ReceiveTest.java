/*
 * Starts Receive on an embedded Jetty server through RSBHost.serve with several inputname groups.
 * It then posts one hand-built multipart/form-data body over HttpURLConnection and checks which
 * parts were written to disk and which came back in the response text. part writes each section by
 * hand, so the test controls filenames, the boundary and the raw bytes.
 */
package belvomex.obrilix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.RSBHost;

class ReceiveTest {

    /**
     * Writes one section: the boundary line, then Content-Disposition with the field name, plus a
     * filename and an octet-stream type only when fn is non-null. The trailing CRLF belongs to the
     * multipart framing, not to the body.
     */
    static void part(ByteArrayOutputStream out, String b, String name, String fn, byte[] body) {
        out.writeBytes(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fn != null ? "; filename=\"" + fn + "\"\r\nContent-Type: application/octet-stream" : "")
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(body);
        out.writeBytes(new byte[]{'\r', '\n'});
    }

    @Test
    void savesOrOutputsEachNamedFile(@TempDir Path dir) throws Exception {
        // All 256 byte values check that binary content comes through unchanged.
        byte[] bin = new byte[256];
        for (int i = 0; i < 256; i++) bin[i] = (byte)i;
        byte[] text = "a\r\nb\r\n".getBytes(StandardCharsets.UTF_8);
        String d = dir.toString();
        // Each path and filename input configures the inputname before it: file1 is saved under
        // the sender's name, file3 as saved.bin, file2 has no path, and absent matches no part.
        Server server = RSBHost.serve(0, new Receive(), new String[]{"serve", "0", "Receive",
                "inputname=file1", "path=" + d, "filename=",
                "inputname=file3", "path=" + d, "filename=saved.bin",
                "inputname=file2", "inputname=absent"});
        try {
            int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
            String b = "----WebKitFormBoundaryq8ZfLhXyvN3k0sAb";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // This Windows-style path expects only its last segment, a.txt, to become the saved
            // name.
            part(body, b, "file1", "C:\\Users\\me\\a.txt", text);
            part(body, b, "note", null, "hi".getBytes(StandardCharsets.UTF_8));
            part(body, b, "file3", "b.bin", bin);
            part(body, b, "file2", "c.bin", bin);
            body.writeBytes(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));

            HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            try (OutputStream os = c.getOutputStream()) { os.write(body.toByteArray()); }
            assertEquals(200, c.getResponseCode());
            String resp;
            try (InputStream is = c.getInputStream()) { resp = new String(is.readAllBytes(), StandardCharsets.UTF_8); }

            assertArrayEquals(text, Files.readAllBytes(dir.resolve("a.txt")));
            assertArrayEquals(bin, Files.readAllBytes(dir.resolve("saved.bin")));
            // b.bin must not exist because file3 is renamed, and c.bin must not exist because
            // file2 is not saved.
            assertFalse(Files.exists(dir.resolve("b.bin")));
            assertFalse(Files.exists(dir.resolve("c.bin")));
            assertTrue(resp.contains("filename: a.txt\n") && resp.contains("filename: saved.bin\n")
                    && resp.contains("filename: c.bin\n"), resp);
            String data = null;
            // The filedata line for the unsaved file2 carries its bytes in Base64 after the ": "
            // separator.
            for (String line : resp.split("\n"))
                if (line.startsWith("filedata#")) data = line.substring(line.indexOf(": ") + 2);
            assertNotNull(data, resp);
            assertArrayEquals(bin, Base64.getDecoder().decode(data));
            // Splitting on the marker counts three received items: file1, file3 and file2. The
            // unnamed note and the absent input add none.
            assertEquals(3, resp.split("item: Received ").length - 1, resp);
        } finally {
            server.stop();
        }
    }
}
