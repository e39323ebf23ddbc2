/*
 * Accumulates bytes in a growable array whose first size bytes are the content, for building and
 * editing byte sequences and turning them into text with the charset set by setCharset. Appends
 * grow the array on demand, delete shifts the tail down in place, and assign replaces the content
 * outright. The static search helpers work on any array and range; DelimitedInputStream uses
 * indexOf to find its delimiter.
 */
package ObriLix;

class ByteBuilder2 {
    /**
     * Only the first size bytes are content; bytes past size may be left over from earlier assigns
     * or deletes and are ignored.
     */
    private byte[] buffer = new byte[256];
    private int size;
    private String charset;
    private int markIndex = -1;

    ByteBuilder2 setCharset(String charset){
        this.charset = charset;
        return this;
    }

    ByteBuilder2 assign(byte[] data, int offset, int length){
        // The array is replaced when it is null or not strictly longer than length, so assigning
        // exactly 256 bytes to the initial 256-byte array also replaces it; otherwise the data is
        // copied to the front and size hides the old tail.
        if(buffer == null || buffer.length <= length){
        	buffer = CodecUtil.copyOfRange(data, offset, length);
        } else {
            System.arraycopy(data, offset, buffer, 0, length);
        }
        this.size = length;
        return this;
    }

    ByteBuilder2 assign(byte[] data, int length){
        return assign(data, 0, length);
    }

    ByteBuilder2 assign(byte[] data){
        return assign(data, data.length);
    }

    ByteBuilder2 append(String s){
        return append(CodecUtil.toBytes(s, charset));
    }

    ByteBuilder2 append(byte[] data){
        return append(data, 0, data.length);
    }

    // appends data[offset..end)
    ByteBuilder2 append(byte[] data, int offset, int end){
        // A null array appends nothing; end is exclusive, so offset 2 and end 5 copy three bytes
        // starting at index size.
        if(data != null){
            int length = end - offset;
            ensureCapacity(length);
            System.arraycopy(data, offset, buffer, size, length);
            size += length;
        }
        return this;
    }

    ByteBuilder2 appendInt(int i){
        return append(CodecUtil.intToMinimalBytes(i));
    }

    ByteBuilder2 delete(int offset, int end){
        // Bytes [offset, end) are removed, and nothing happens unless 0 <= offset < end <= size.
        if(offset >= 0 && offset < end && end <= size){
            // The size - end bytes after the range move down to offset; with size 10, delete(3, 5)
            // moves bytes 5..9 to 3..7 and size becomes 8.
            System.arraycopy(buffer, end, buffer, offset, size - end);
            size -= end - offset;
        }
        return this;
    }

    ByteBuilder2 truncate(int offset){
        // Bytes before offset are kept; an offset equal to size or larger leaves the content
        // unchanged because delete needs offset < end.
        return delete(offset, size);
    }

    private void ensureCapacity(int capacity){
        if(buffer.length < size + capacity){
            // The new length is the needed total plus a quarter, rounded down: size 250 plus 20
            // needed gives 270 + 67 = 337.
            byte[] newBuffer = new byte[(size + capacity) + (size + capacity) / 4];
            System.arraycopy(buffer, 0, newBuffer, 0, size);
            buffer = newBuffer;
        }
    }

    static boolean startsWith(byte[] data, byte[] prefix){
        // An empty prefix matches any array.
        if(data.length < prefix.length) return false;
        for(int i = 0; i < prefix.length; i++){
            if(data[i] != prefix[i]) {
				return false;
			}
        }
        return true;
    }

    static int indexOf(byte[] data, byte[] match, int start, int end){
        // k is one past the last start where the match still ends before end: with end 10 and a
        // 3-byte match, k is 8 and the last candidate start 7 covers bytes 7..9.
        int i, j, k = end - match.length + 1;
        if(match.length == 0 || k < 0){
            return -1;
        }
        byte b = match[0];
        for(i = start; i < k; i++){
            if(data[i] == b){
                // j counts how many bytes after the first also match; reaching match.length means
                // a full match at i.
                for(j = 1; j < match.length && data[i + j] == match[j]; j++);
                if(j == match.length){
                    return i;
                }
            }
        }
        return -1;
    }

    static int lastIndexOf(byte[] data, byte[] match, int start, int end){
        // Scans backward: start is the last index the match may cover, so the first candidate
        // begins match.length - 1 earlier, and end is an exclusive lower bound. With start 9 and a
        // 2-byte match, candidates run from 8 down to end + 1.
        int i, j, k = start - (match.length - 1);
        if(k < 0){
            return -1;
        }
        byte b = match[0];
        for(i = k; i > end; i--){
            if(data[i] == b){
                for(j = 1; j < match.length && data[i + j] == match[j]; j++);
                if(j == match.length) {
					return i;
				}
            }
        }
        return -1;
    }

    int lastIndexOf(byte[] match){
        // An end of -1 lets the scan reach index 0, covering the whole content.
        return lastIndexOf(buffer, match, size - 1, -1);
    }

    byte byteAt(int i){
        return buffer[i];
    }

    byte[] toByteArray(){
        byte[] data = new byte[size];
        System.arraycopy(buffer, 0, data, 0, size);
        return data;
    }

    byte[] subArray(int start, int end){
        byte[] data = new byte[end - start];
        System.arraycopy(buffer, start, data, 0, end - start);
        return data;
    }

    byte[] tail(int offset){
        return subArray(offset, size);
    }

    int getSize(){
        return size;
    }

    public String toString(){
        // Uses CodecUtil's default conversion; decode below uses the charset set by setCharset.
        return CodecUtil.newString(buffer, 0, size);
    }

    public String decode(){
        return CodecUtil.newString(buffer, 0, size, charset);
    }
}
