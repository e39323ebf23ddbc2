package ObriLix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over length bytes of source, starting offset bytes after the source's current
 * position. The offset is skipped on the first read.
 */
class RangeInputStream extends java.io.InputStream {
    private InputStream source;
    private long offset;
    private long remaining;
    private boolean closeSource;

    RangeInputStream(InputStream source, long offset, long length, boolean closeSource){
        this.source = source;
        this.offset = offset > 0 ? offset : 0;
        this.remaining = length > 0 ? length : 0;
        this.closeSource = closeSource;
    }

    private void skipOffset() throws IOException {
        while(offset > 0){
            long n = source.skip(offset);
            if(n <= 0){
                // skip may stop early; a read tells a pause from the end of the stream.
                if(source.read() == -1){
                    remaining = 0;
                    offset = 0;
                    return;
                }
                n = 1;
            }
            offset -= n;
        }
    }

    public int read() throws IOException {
        skipOffset();
        if(remaining <= 0) {
            return -1;
        }
        int b = source.read();
        if(b == -1) {
            remaining = 0;
        } else {
            remaining--;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        skipOffset();
        if(len == 0) {
            return 0;
        }
        if(remaining <= 0) {
            return -1;
        }
        int n = source.read(b, off, (int) Math.min(len, remaining));
        if(n == -1) {
            remaining = 0;
        } else {
            remaining -= n;
        }
        return n;
    }

    public void close() throws IOException {
        if(closeSource){
            source.close();
        }
    }
}
