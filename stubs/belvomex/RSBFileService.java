// Stand-in for the host program's API: the file service, over java.io.
package belvomex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RSBFileService {
    static String path(String uri) {
        return uri.startsWith("file://") ? uri.substring(7) : uri;
    }

    public InputStream open(String uri, String mode, boolean shared) throws IOException {
        return new FileInputStream(path(uri));
    }

    public OutputStream openWrite(String uri, String mode, boolean append) throws IOException {
        return new FileOutputStream(path(uri), append);
    }

    public String getFileName(String uri) {
        return new File(path(uri)).getName();
    }
}
