/*
 * Wraps an InputStream and splits it at a delimiter byte sequence: reads return the data before
 * the next delimiter, then a single -2 marker, after which reading goes on past the delimiter. A
 * buffer holds the unread bytes from pos to filled; searchDelimiter records where the next
 * delimiter starts in the buffer and safeLimit, the first position where a delimiter could begin
 * without all of its bytes loaded. fill compacts and refills the buffer and grow replaces it with
 * one of a requested size; each is followed by a new search. Once the source reports end of
 * stream, delimiters are no longer detected and the remaining buffered bytes are returned as plain
 * data. Read failures are stored and thrown by the next read call.
 */
package ObriLix;

import java.io.IOException;
import java.io.InputStream;

class DelimitedInputStream extends java.io.InputStream {
    private InputStream source;
	private boolean hasMore = true;
    private byte[] delimiter;
    /**
     * Starts at 20000 and is set to the requested size by grow.
     */
    private int bufferSize = 20000;
    private int bytesRead = 0;

    /**
     * delimiterPos starts beyond the buffer so no delimiter matches before the first search, and
     * safeLimit 0 makes the first read call fill.
     */
    private int pos = 0,
                delimiterPos = 1 + bufferSize,
                safeLimit = 0,
                filled = 0;
    private byte[] buf = new byte[bufferSize];
    /**
     * fill and grow cannot throw, so they store the failure here and read rethrows it on its next
     * call.
     */
    IOException error = null;
	private boolean foundDelimiter = false;

    DelimitedInputStream(InputStream source, byte[] delimiter){
        this.source = source;
        this.delimiter = delimiter;
    }

    private void searchDelimiter(){
        // Positions below safeLimit have room for a whole delimiter in the loaded bytes: with
        // filled 100 and a 4-byte delimiter, safeLimit is 97, and a delimiter starting at 96 would
        // occupy bytes 96..99.
        safeLimit = (filled - delimiter.length) + 1;
        int location = ByteBuilder2.indexOf(buf, delimiter, pos, filled);
        // filled + 1 stands for not found; it lies beyond any position pos reaches before the next
        // refill.
        delimiterPos = location != -1 ? location : filled + 1;
    }

    void setDelimiter(byte[] delimiter){
		foundDelimiter = false;
        this.delimiter = delimiter;
        // Refills first when fewer bytes than the new delimiter's length remain, so the search can
        // see a whole delimiter.
        if(pos + delimiter.length > filled){
            fill();
        }
        searchDelimiter();
    }

    private void fill(){
        int numRemainingBytes = filled - pos;
        // Unread bytes move to the front so the rest of the buffer can take new data.
        System.arraycopy(buf, pos, buf, 0, numRemainingBytes);
        safeLimit -= pos;
        pos = 0;
        try {
            int numBytesLoaded = source.read(buf, numRemainingBytes, bufferSize - numRemainingBytes);
			// A -1 from the source clears hasMore and counts as zero new bytes, so filled then
			// covers only the leftover bytes.
			if(!(hasMore = numBytesLoaded != -1)){
				numBytesLoaded = 0;
			}
            filled = numRemainingBytes + numBytesLoaded;
			bytesRead += numBytesLoaded;
        } catch (IOException e){
            error = e;
        }
    }

    private void grow(int length){
        int numRemainingBytes = filled - pos;
        byte[] oldBuf = buf;
        // The buffer becomes exactly length bytes, which read passes as len + delimiter.length so
        // a full request plus a delimiter fits.
        bufferSize = length;
        buf = new byte[bufferSize];
        System.arraycopy(oldBuf, pos, buf, 0, numRemainingBytes);
        pos = 0;
        try {
            int numBytesLoaded = source.read(buf, numRemainingBytes, (bufferSize - numRemainingBytes));
			if(!(hasMore = numBytesLoaded != -1)){
				numBytesLoaded = 0;
			}
            filled = numRemainingBytes + numBytesLoaded;
			bytesRead += numBytesLoaded;
        } catch (IOException e){
            error = e;
        }
    }

    // returns -2 when the delimiter is reached
    public int read() throws IOException {
        if(error != null) {
			throw error;
		}
        if(!hasMore){
            // Bytes are returned as 0 to 255, so they cannot be mistaken for -1 or -2.
            return pos < filled ? buf[pos++] & 0xFF : -1;
        }

        // The delimiter is consumed as a unit: pos jumps over it, the next delimiter is searched
        // for, and -2 is returned once instead of any byte.
        if(pos == delimiterPos){
            pos += delimiter.length;
            searchDelimiter();
			foundDelimiter = true;
            return -2;
        } else if (pos >= safeLimit){
            // Skipping a delimiter can move pos past safeLimit, so reaching it is not required.
            fill();
            searchDelimiter();
            return read();
        } else {
            return buf[pos++] & 0xFF;
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if(error != null) {
			throw error;
		}
        if(!hasMore){
            // count is the smaller of len and the bytes left; -1 is returned only when nothing
            // remains.
            int count = len < (filled - pos) ? len : filled - pos;
            if(count == 0) {
				return -1;
			}
            System.arraycopy(buf, pos, b, off, count);
            pos += count;
            return count;
        }

        // Same delimiter handling as the single-byte read: one call returns only -2 and moves past
        // the delimiter.
        if(pos == delimiterPos){
            pos += delimiter.length;
            searchDelimiter();
			foundDelimiter = true;
            return -2;
        } else if (pos + len >= delimiterPos && delimiterPos < filled){
            // A delimiter inside the requested range ends this read early: with pos 10,
            // delimiterPos 15 and len 100 only 5 bytes are returned, and pos stops on the
            // delimiter so the next call returns -2.
            int count = delimiterPos - pos;
            System.arraycopy(buf, pos, b, off, count);
            pos = delimiterPos;
            return count;
        } else if (pos + len + delimiter.length > filled){
            // When the request plus a possible delimiter runs past the loaded bytes, the buffer is
            // replaced by one of len + delimiter.length bytes, refilled and searched, and the read
            // is retried.
            grow(len + delimiter.length);
            searchDelimiter();
            return read(b, off, len);
        } else if (pos + len > safeLimit){
            // The requested range reaches past safeLimit, where a delimiter could start unseen, so
            // the buffer is refilled and searched before copying.
            fill();
            searchDelimiter();
            return read(b, off, len);
        } else {
            System.arraycopy(buf, pos, b, off, len);
            pos += len;
            return len;
        }
    }

    String readAsString(CharsetConfig charsetCodec){
        byte[] tmp = new byte[20000];
        ByteBuilder2 res = new ByteBuilder2();
        int len;
        try {
            // read(tmp) goes through read(b, 0, b.length), so the loop stops at -2 or -1,
            // returning the text up to the next delimiter or the end of the stream.
            while((len = read(tmp)) >= 0){
                res.append(tmp, 0, len);
            }
            return charsetCodec.decodeBytes(res.toByteArray());
        } catch (IOException ioe){
            throw new AuthException(ioe);
        }
    }

    byte[] readAll() {
        byte[] tmp = new byte[20000];
        ByteBuilder2 res = new ByteBuilder2();
        int len;
        try {
            while((len = read(tmp)) >= 0){
                res.append(tmp, 0, len);
            }
        } catch (IOException ioe){
            throw new AuthException(ioe);
        }
        return res.toByteArray();
    }

    long getPosition(){
        // Bytes taken from the source minus those still unread in the buffer: bytesRead 50000 with
        // filled 1200 and pos 200 gives 49000.
        return bytesRead - (filled - pos);
    }

    long getTotalRead(){
        return bytesRead;
    }

    boolean hitDelimiter(){
        byte[] tmp = new byte[20000];
        int len;
        try {
            while((len = read(tmp)) >= 0);
        } catch (IOException ioe){
            throw new AuthException(305, "Could not read file.");
        }
        // Everything up to the next delimiter or the end is discarded; true means the loop stopped
        // on the -2 marker, false means the source ended first.
        return len == -2;
    }

    public void close() throws IOException {
        source.close();
    }
}
