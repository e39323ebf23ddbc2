/*
 * Reads and writes ASN.1 BER elements. A reader walks a byte array or an InputStream header by
 * header: readHeader fills identifier, length and the indefinite flag, and the typed reads such as
 * readInteger and readContent each consume one whole element while pos moves toward limit.
 * enterConstructed opens a child reader over the contents of a constructed element. The caller
 * reads children until atEnd and then calls leaveConstructed, which hands the child's position
 * back to the parent. A writer is made with the no-argument constructor, collects encoded elements
 * in buffer, and encode wraps them in a header built from tagNumber.
 */
package ObriLix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BerBuffer {
    /**
     * Bytes being decoded; a reader over a stream leaves this as the empty array.
     */
    protected byte[] data;
    /**
     * Read position: an index into data or, for a stream reader, a running count of bytes taken
     * from the stream, so comparisons with limit work in both cases.
     */
    protected int pos;
    private int startOffset;
    private int markOffset;
    /**
     * Exclusive end of the readable window; a child for a definite-length element sets it to the
     * end of that element's contents.
     */
    protected int limit;
    /**
     * Identifier byte of the last header read; callers read it through getIdentifier after
     * readContent or the other typed reads return.
     */
    protected int identifier;
    /**
     * Content length from the last definite-length header; an indefinite or end-of-contents header
     * leaves the previous value in place.
     */
    protected int length;
    /**
     * Set by readLength when the last length byte was 0x80; the child constructors copy it into
     * the child's unbounded flag.
     */
    protected boolean indefinite;

    // true when the enclosing element uses the indefinite length form
    protected boolean unbounded;
    /**
     * Set when the last header was an end-of-contents marker; hasMore then reports no further
     * element.
     */
    protected boolean endOfContents;
    /**
     * Tag byte that encode places in front of the content; zero makes encode return the content
     * alone. Readers made by readSubElement and enterConstructed carry the element's identifier
     * here.
     */
    private int tagNumber;
    /**
     * Output of the write methods; only the no-argument constructor creates it, so writing needs a
     * buffer made that way.
     */
    private ByteArrayOutputStream buffer;
    protected BerBuffer parent;
    protected InputStream input;
    protected OutputStream output;
    /**
     * definiteLength, endPadded and written record how nested content passed to writeRaw was
     * encoded, so this writer can report the same to an enclosing one.
     */
    boolean definiteLength;
    boolean endPadded;
    int written;

    /**
     * Reader over a whole encoded array, with limit at its end.
     */
    BerBuffer(byte[] bytes) {
        pos = 0;
        startOffset = 0;
        markOffset = 0;
        limit = 0;
        identifier = 0;
        length = 0;
        indefinite = false;
        unbounded = false;
        endOfContents = false;
        tagNumber = 0;
        buffer = null;
        parent = null;
        input = null;
        output = null;
        definiteLength = true;
        endPadded = false;
        written = 0;
        data = CryptoProvider.EMPTY_BYTES;
        data = bytes;
        limit = data.length;
    }

    int getTagNumber() {
        return tagNumber;
    }

    int getIdentifier() {
        return identifier;
    }

    boolean hasInput() {
        return input != null;
    }

    boolean atEnd() {
        return !hasMore();
    }

    /**
     * Looks at the next header without consuming it: pos, length and identifier are saved,
     * readHeader runs, and they are put back. An end-of-contents marker gives false, an element
     * inside an indefinite-length parent gives true, and otherwise the declared length must fit in
     * what remains.
     */
    protected boolean hasMore() {
        int savedPos = pos;
        int savedLength = length;
        int savedIdentifier = identifier;
        boolean result;
        try {
            // An array reader at its limit has nothing left; a stream reader tries to read a
            // header.
            if (input == null && pos >= limit) {
                result = false;
            } else {
                readHeader();
                if (endOfContents) {
                    result = false;
                } else
                if (unbounded) {
                    result = true;
                } else
                if (input == null) {
                    result = length <= data.length - pos;
                } else {
                    result = length <= limit - pos;
                }
            }
        }
        catch (ObriLixException ex) {
            // Code 447 is the no-more-data error from the byte readers, so running out in the
            // middle of a header means no further element; other decoding errors are passed on.
            if (ex.getErrorCode() == 447) {
                result = false;
            } else {
                throw ex;
            }
        }
        if (input != null) {
            // give the header bytes back to the stream
            try {
                input.skip(savedPos - pos);
            }
            catch (Exception ex) {
                throw new ObriLixException(ex);
            }
        }
        pos = savedPos;
        length = savedLength;
        identifier = savedIdentifier;
        return result;
    }

    /**
     * Replaces data with the contents of the outer element and rewinds to zero, so later reads
     * start at its first child; 30 03 02 01 05 becomes 02 01 05. A declared length past the end of
     * the array throws 447.
     */
    void trimToLength() {
        int i = 0;
        readHeader();
        if (length > data.length - pos) {
            throw new ObriLixException(447, "No more data.");
        }
        i = 0;
        byte[] content;
        for (content = new byte[length]; i < length; i++) {
            content[i] = data[pos + i];
        }

        data = content;
        limit = data.length;
        markOffset = 0;
        startOffset = 0;
        pos = 0;
    }

    /**
     * Joins the components with dots, printing each as an unsigned 32-bit number: {1, 2, 840}
     * gives "1.2.840" and a component of -1 prints as 4294967295.
     */
    static String formatOid(int[] components) {
        StringBuffer buf = new StringBuffer();
        int count = components.length;
        for (int i = 0; i < count; i++) {
            buf.append(0xffffffffL & components[i]);
            if (i < count - 1) {
                buf.append('.');
            }
        }

        return buf.toString();
    }

    /**
     * Reads the next element's contents into a new reader whose tagNumber is that element's
     * identifier.
     */
    BerBuffer readSubElement() {
        byte[] content = readContent();
        return new BerBuffer(content, identifier);
    }

    /**
     * Decodes a two's-complement INTEGER into an int. Contents longer than four bytes are accepted
     * only if every extra leading byte is zero; the last four bytes are then decoded.
     */
    int readInteger() {
        readHeader();
        if (length > 4) {
            for (int i = 0; i < length - 4; i++) {
                if (readByte() != 0) {
                    throw new ObriLixException(446, "Error decoding.");
                }
            }

        }
        // value starts as all ones when the first remaining byte has its top bit set, so the
        // shifts sign-extend: contents FF 7F give -1, then -1, then -129.
        int value = (peekByte() & 0x80) != 0 ? -1 : 0;
        for (int i = 0; i < Math.min(length, 4); i++) {
            value = value << 8 | readByte();
        }

        return value;
    }

    /**
     * Reads the header of a constructed element and returns a child reader positioned at its first
     * content byte. This reader's pos stops after the header; leaveConstructed on the child moves
     * it past the contents.
     */
    protected BerBuffer enterConstructed() {
        readHeader();
        BerBuffer child;
        if (input == null) {
            child = new BerBuffer(data, identifier, this);
        } else {
            child = new BerBuffer(input, output, identifier, this);
        }
        child.pos = pos;
        // An indefinite-length child keeps the inherited limit (the array end, or the parent's
        // limit for a stream) and stops at its end-of-contents marker instead.
        if (indefinite) {
            ;
        } else {
            child.limit = pos + length;
        }
        return child;
    }

    /**
     * Closes a child made by enterConstructed; every content element must have been read, or 446
     * is thrown.
     */
    protected void leaveConstructed() {
        if (atEnd()) {
            ;
        } else {
            throw new ObriLixException(446, "Error decoding.");
        }
        if (unbounded) {
            // skip the two end-of-contents bytes
            pos += 2;
            if (input == null) {
                ;
            } else {
                try {
                    readStreamByte();
                    readStreamByte();
                }
                catch (Exception ex) {
                    throw new ObriLixException(ex);
                }
            }
        }
        // Copies the final position up so the parent continues after this element.
        if (parent != null) {
            parent.pos = pos;
        }
    }

    /**
     * Wraps stream failures in ObriLixException; -1 at the end of the stream is returned
     * unchanged.
     */
    protected int readStreamByte() {
        try {
            return input.read();
        }
        catch (Exception ex) {
            throw new ObriLixException(ex);
        }
    }

    /**
     * Returns the contents of the next element and moves past it. A definite length is copied in
     * one step. The indefinite form is allowed only for constructed elements, whose chunk contents
     * are joined in order.
     */
    byte[] readContent() {
        readHeader();
        if (indefinite) {
            ;
        } else {
            byte[] content;
            int i;
            // For an array the length is checked against the whole array; for a stream it is
            // checked against limit, which counts from the same origin as pos.
            if (length > (input != null ? limit : data.length) - pos) {
                throw new ObriLixException(447, "No more data.");
            }
            content = new byte[length];
            i = 0;
            if (input != null) {
                for (; i < length; i++) {
                    try {
                        int b = readStreamByte();
                        if (b < 0) {
                            throw new ObriLixException(447, "No more data.");
                        }
                        content[i] = (byte) b;
                    }
                    catch (Exception ex) {
                        throw new ObriLixException(ex);
                    }
                }

            } else {
                System.arraycopy(data, pos, content, 0, length);
            }
            pos += length;
            return content;
        }
        // Bit 0x20 marks a constructed element; a primitive element cannot use the indefinite
        // form.
        if ((identifier & 0x20) == 0) {
            throw new ObriLixException(446, "Error decoding.");
        }
        // step back to the header and collect the content of all nested chunks
        pos -= 2;
        if (input != null) {
            try {
                input.skip(-2L);
            }
            catch (Exception ex) {
                throw new ObriLixException(ex);
            }
        }
        // Each chunk is read by a recursive readContent, so nested indefinite chunks are flattened
        // as well.
        BerBuffer child = enterConstructed();
        ByteBuilder3 builder = new ByteBuilder3();
        do {
            if (child.atEnd()) {
                break;
            }
            builder.append(child.readContent());
        }
        while (true);
        // Consumes the end-of-contents marker and sets this reader's pos past the element.
        child.leaveConstructed();
        return builder.toByteArray();
    }

    /**
     * The first content byte of a BIT STRING is its count of unused bits, so it must be present
     * and not above 7; the returned array still starts with that byte.
     */
    byte[] readBitString() {
        byte[] content = readContent();
        if (length == 0 || content[0] > 7) {
            throw new ObriLixException(446, "Error decoding.");
        } else {
            return content;
        }
    }

    String readOidString() {
        return formatOid(readOid());
    }

    /**
     * Decodes an OBJECT IDENTIFIER. Each subidentifier is base 128, with the high bit of a byte
     * marking that more bytes follow; slot 0 is kept free so the first subidentifier can be split
     * into two components.
     */
    int[] readOid() {
        int count = 1;
        int[] components = new int[255];
        readHeader();
        if (length != 0) {
            ;
        } else {
            throw new ObriLixException(446, "Error decoding.");
        }
        for (int remaining = length; remaining > 0;) {
            int value = 0;
            int b;
            do {
                b = readByte();
                // If any of the top seven bits are set, the next shift by seven would overflow 32
                // bits.
                if ((value & 0xfe000000) != 0) {
                    throw new ObriLixException(446, "Error decoding: subidentifier too loong.");
                }
                value = (value << 7) + (b & 0x7f);
                remaining--;
            } while ((b & 0x80) != 0);
            // At most 254 subidentifiers fit, because slot 0 is reserved.
            if (count != 255) {
                ;
            } else {
                throw new ObriLixException(446, "Error decoding: MaxObjID value (255) has been reached.");
            }
            components[count++] = value;
        }

        int[] result = new int[count];
        System.arraycopy(components, 0, result, 0, count);
        // the first encoded subidentifier holds the first two components
        int first = result[1];
        // For contents 2A 86 48, 0x2A = 42 gives 1 and 2, and 86 48 gives 6 * 128 + 72 = 840, so
        // the result is {1, 2, 840}.
        result[0] = first / 40;
        result[1] = first % 40;
        return result;
    }

    /**
     * A NULL element must have empty contents.
     */
    void readNull() {
        readHeader();
        if (length == 0) {
            ;
        } else {
            throw new ObriLixException(446, "Error decoding: malformed NULL.");
        }
    }

    /**
     * Returns the next byte without consuming it, or -1 when reading it raises an
     * ObriLixException.
     */
    int peekTag() {
        int tag;
        try {
            tag = peekByte();
        }
        catch (ObriLixException ex) {
            tag = -1;
        }
        return tag;
    }

    /**
     * Reads the identifier byte and then the length. Low five bits equal to 31 mark a multi-byte
     * tag, which is rejected with code 305.
     */
    void readHeader() {
        identifier = readByte();
        if ((identifier & 0x1f) == 31) {
            throw new ObriLixException(305, "Unsupported version.");
        }
        readLength();
    }

    /**
     * Parses the length after the identifier. Short form 0x05 gives 5; long form 82 01 00 reads
     * the two following bytes and gives 256; 0x80 alone sets indefinite and leaves length
     * unchanged.
     */
    void readLength() {
        int first = readByte();
        // An end-of-contents marker is identifier 0 followed by length byte 0; the masks ignore
        // bit 0x20 in both bytes.
        endOfContents = (identifier & 0xffffffdf) == 0 && (first & 0xffffffdf) == 0;
        if (endOfContents) {
            return;
        }
        if ((first & 0x80) > 0) {
            byte byteCount = (byte) (first & 0xffffff7f);
            indefinite = byteCount == 0;
            if (indefinite) {
                ;
            } else {
                // Up to four length bytes are read into an int, and a result made negative by a
                // set top bit is rejected.
                if (byteCount <= 4) {
                    ;
                } else {
                    throw new ObriLixException(446, "Error decoding.");
                }
                length = 0;
                for (int i = 0; i < byteCount; i++) {
                    length = length << 8 | readByte();
                }
                if (length < 0) {
                    throw new ObriLixException(446, "Error decoding.");
                }

            }
        } else {
            indefinite = false;
            length = first;
        }
    }

    protected int peekByte() {
        if (input != null) {
            int value = 0;
            try {
                value = readStreamByte();
                if (value >= 0) {
                    input.skip(-1L);
                }
            }
            catch (Exception ex) {
                try {
                    value = readStreamByte();
                }
                catch (Exception ex2) {
                    throw new ObriLixException(447, "No more data.");
                }
            }
            if (value < 0) {
                throw new ObriLixException(447, "No more data.");
            }
            return value;
        }
        // Array readers return data[pos] as an unsigned value without moving pos.
        if (pos < limit) {
            return data[pos] & 0xff;
        } else {
            throw new ObriLixException(447, "No more data.");
        }
    }

    int readByte() {
        if (input != null) {
            int value = 0;
            try {
                // For a stream, pos counts bytes read so that it stays comparable with limit; the
                // count is taken back when the stream reports its end.
                pos++;
                value = readStreamByte();
            }
            catch (Exception ex) {
                try {
                    value = readStreamByte();
                }
                catch (Exception ex2) {
                    throw new ObriLixException(447, "No more data.");
                }
            }
            if (value < 0) {
                // end of stream: no byte was read
                pos--;
                throw new ObriLixException(447, "No more data.");
            }
            return value;
        }
        // Array reads stop at limit, which for a child is the end of its element.
        if (pos < limit) {
            return data[pos++] & 0xff;
        } else {
            throw new ObriLixException(447, "No more data.");
        }
    }

    /**
     * Writer constructor: only this one creates buffer, which the write methods append to.
     */
    BerBuffer() {
        pos = 0;
        startOffset = 0;
        markOffset = 0;
        limit = 0;
        identifier = 0;
        length = 0;
        indefinite = false;
        unbounded = false;
        endOfContents = false;
        tagNumber = 0;
        buffer = null;
        parent = null;
        input = null;
        output = null;
        definiteLength = true;
        endPadded = false;
        written = 0;
        data = CryptoProvider.EMPTY_BYTES;
        buffer = new ByteArrayOutputStream();
    }

    /**
     * Splits a dotted OID string into numbers, treating any run of non-digits as a separator:
     * "1.2.840" and "1..2 840" both give 1, 2, 840. An empty string gives an empty array.
     */
    static int[] parseOid(String s) {
        int[] components = new int[255];
        int count = 0;
        int start = 0;
        int end = 0;
        for (int n = s.length(); end < n;) {
            start = end;
            for (; start < n && !Character.isDigit(s.charAt(start)); start++) {
                ;
            }
            for (end = start; end < n && Character.isDigit(s.charAt(end)); end++) {
                ;
            }
            if (start != end) {
                // Parsing as a long before the cast keeps values up to 4294967295, which formatOid
                // prints back as unsigned.
                components[count++] = (int) Long.parseLong(s.substring(start, end));
            }
        }

        int[] result = new int[count];
        System.arraycopy(components, 0, result, 0, count);
        return result;
    }

    void setTagNumber(int tag) {
        tagNumber = tag;
    }

    /**
     * Appends bytes that are already encoded and adds count to written. The length-form flags are
     * taken only while definiteLength is still true, so once an appended part has used the
     * indefinite form, later calls cannot reset it.
     */
    void writeRaw(byte[] bytes, boolean definite, int count, boolean padded) {
        try {
            if (definiteLength) {
                definiteLength = definite;
                endPadded = padded;
            }
            buffer.write(bytes);
            written += count;
        }
        catch (IOException ex) {
            throw new ObriLixException(ex);
        }
    }

    void writeOidString(String s, int tag) {
        writeOid(parseOid(s), tag);
    }

    /**
     * 48 is 0x30, the SEQUENCE tag with the constructed bit set.
     */
    void setSequenceTag() {
        tagNumber = 48;
    }

    /**
     * Writes value as a minimal two's-complement INTEGER under the given tag byte.
     */
    void writeInteger(int value, int tag) {
        // drop leading bytes that only repeat the sign
        int mask = -8388608;
        int byteCount;
        // mask covers the top nine bits. A leading byte is dropped while those bits are all zero
        // or all one, keeping at least one byte: 128 stops at two bytes, 00 80, and -1 at one
        // byte, FF.
        for (byteCount = 4; ((value & mask) == 0 || (value & mask) == mask) && byteCount > 1; value <<= 8) {
            byteCount--;
        }

        int topByteMask;
        try {
            writeHeader(buffer, tag, byteCount);
            topByteMask = 0xff000000;
        }
        catch (IOException ex) {
            throw new ObriLixException(ex);
        }
        // value was shifted left once per dropped byte, so the bytes to send start at its top
        // byte.
        for (; byteCount > 0; byteCount--) {
            buffer.write((byte) ((value & topByteMask) >>> 24));
            value <<= 8;
        }

    }

    /**
     * null contents are rejected with 445; the header takes the array length.
     */
    void writeOctetString(byte[] bytes, int tag) {
        if (bytes != null) {
            ;
        } else {
            throw new ObriLixException(445, "Error encoding.");
        }
        try {
            writeHeader(buffer, tag, bytes.length);
            buffer.write(bytes);
        }
        catch (IOException ex) {
            throw new ObriLixException(ex);
        }
    }

    /**
     * A BIT STRING's first byte is its unused-bit count, so it must be present and not above 7.
     */
    void writeBitString(byte[] bytes, int tag) {
        if (bytes != null && bytes.length != 0 && bytes[0] <= 7) {
            ;
        } else {
            throw new ObriLixException(445, "Error encoding.");
        }
        writeOctetString(bytes, tag);
    }

    /**
     * Encodes an OID. The first two components share one byte as 40 * first + second, and each
     * later one is written in base 128, highest group first, with 0x80 on every byte but the last.
     * {1, 2, 840} gives 2A 86 48.
     */
    private void writeOid(int[] components, int tag) {
        int count = components.length;
        int index = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With fewer than two components, a single zero byte is written in place of the combined
        // pair.
        if (count < 2) {
            out.write(0);
            index++;
        } else {
            out.write(40 * components[0] + components[1]);
            index += 2;
        }
        while (index < count) {
            int value = components[index++];
            // Values 0 to 126 fit in one byte without the continuation bit.
            if (value >= 0 && value < 127) {
                out.write(value);
                continue;
            }
            // find the highest non-empty 7-bit group
            int mask = 127;
            int shift = 0;
            int probe = 127;
            int probeShift = 0;
            // Scans the 7-bit groups at shifts 0, 7, ..., 28 and keeps the highest one with a set
            // bit. The group at 28 holds only the top four bits, and the next shift makes probe
            // zero, which ends the loop.
            while (probe != 0) {
                if ((value & probe) != 0) {
                    mask = probe;
                    shift = probeShift;
                }
                probe <<= 7;
                probeShift += 7;
            }
            while (mask != 127) {
                // Below the four-bit top group, the shifted mask would cover only four bits of the
                // group at shift 21, so it is widened to all seven (127 << 21).
                if (mask == 31457280) {
                    mask = 266338304;
                }
                out.write((value & mask) >>> shift | 0x80);
                mask >>>= 7;
                shift -= 7;
            }
            // The last group is written without 0x80.
            out.write(value & mask);
        }
        byte[] encoded = out.toByteArray();
        try {
            writeHeader(buffer, tag, encoded.length);
            buffer.write(encoded);
        }
        catch (IOException ex) {
            throw new ObriLixException(ex);
        }
    }

    /**
     * Writes the tag byte followed by the definite length.
     */
    private static void writeHeader(OutputStream out, int tag, int len) throws IOException {
        out.write(tag);
        writeLength(out, len);
    }

    /**
     * 0x80 is the length byte of the indefinite form.
     */
    private static void writeIndefiniteHeader(OutputStream out, int tag) throws IOException {
        out.write(tag);
        out.write(128);
    }

    /**
     * Lengths below 128 take one byte. Larger ones are written as 0x80 plus the number of
     * significant bytes, followed by those bytes high first, so 300 becomes 82 01 2C.
     */
    private static void writeLength(OutputStream out, int len) throws IOException {
        if (len < 128) {
            out.write(len);
        } else {
            int byteCount = 0;
            for (int i = 0; i < 4; i++) {
                if (len >>> 8 * i != 0) {
                    byteCount = i + 1;
                }
            }

            out.write(byteCount | 0x80);
            for (int i = byteCount; i > 0; i--) {
                out.write(len >>> 8 * i - 8 & 0xff);
            }

        }
    }

    boolean isDefiniteLength() {
        return definiteLength;
    }

    int getWritten() {
        return written;
    }

    void setDefiniteLength(boolean definite) {
        definiteLength = definite;
    }

    boolean isEndPadded() {
        return endPadded;
    }

    /**
     * Returns the written content, wrapped in a header when tagNumber is non-zero. In the
     * indefinite form the two zero end-of-contents bytes are appended only when endPadded is set;
     * otherwise written is increased by two.
     */
    byte[] encode() {
        if (tagNumber != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (definiteLength) {
                    writeHeader(out, tagNumber, buffer.size());
                } else {
                    writeIndefiniteHeader(out, tagNumber);
                    if (!endPadded) {
                        written += 2;
                    }
                }
                out.write(buffer.toByteArray());
                if (!definiteLength && endPadded) {
                    out.write(new byte[2]);
                }
                return out.toByteArray();
            }
            catch (IOException ex) {
                throw new ObriLixException(ex);
            }
        } else {
            return buffer.toByteArray();
        }
    }

    /**
     * Reader over an array that also records a tag, as readSubElement uses.
     */
    BerBuffer(byte[] bytes, int tag) {
        pos = 0;
        startOffset = 0;
        markOffset = 0;
        limit = 0;
        identifier = 0;
        length = 0;
        indefinite = false;
        unbounded = false;
        endOfContents = false;
        tagNumber = 0;
        buffer = null;
        parent = null;
        input = null;
        output = null;
        definiteLength = true;
        endPadded = false;
        written = 0;
        data = CryptoProvider.EMPTY_BYTES;
        data = bytes;
        tagNumber = tag;
        limit = data.length;
    }

    /**
     * Child reader sharing the parent's array; it is unbounded when the parent's last header used
     * the indefinite form. enterConstructed then sets pos and, for a definite length, limit.
     */
    BerBuffer(byte[] bytes, int tag, BerBuffer parentBuffer) {
        pos = 0;
        startOffset = 0;
        markOffset = 0;
        limit = 0;
        identifier = 0;
        length = 0;
        indefinite = false;
        unbounded = false;
        endOfContents = false;
        tagNumber = 0;
        buffer = null;
        parent = null;
        input = null;
        output = null;
        definiteLength = true;
        endPadded = false;
        written = 0;
        data = CryptoProvider.EMPTY_BYTES;
        data = bytes;
        tagNumber = tag;
        unbounded = parentBuffer.indefinite;
        limit = data.length;
        parent = parentBuffer;
    }

    /**
     * Child reader over the parent's stream, starting with the parent's limit; enterConstructed
     * sets pos and may narrow limit.
     */
    BerBuffer(InputStream in, OutputStream out, int tag, BerBuffer parentBuffer) {
        pos = 0;
        startOffset = 0;
        markOffset = 0;
        limit = 0;
        identifier = 0;
        length = 0;
        indefinite = false;
        unbounded = false;
        endOfContents = false;
        tagNumber = 0;
        buffer = null;
        parent = null;
        input = null;
        output = null;
        definiteLength = true;
        endPadded = false;
        written = 0;
        data = CryptoProvider.EMPTY_BYTES;
        input = in;
        tagNumber = tag;
        unbounded = parentBuffer.indefinite;
        parent = parentBuffer;
        output = out;
        limit = parentBuffer.limit;
    }
}
