/*
 * Parses a MIME document into a vector of parts and writes a multipart document from those parts.
 * A parse reads the root headers, then walks the source between "--boundary" delimiters, recording
 * each part's header fields plus the offset and length of its body in the source rather than the
 * body bytes. readPart later reopens that same source, chosen by the last action, and decodes one
 * part's range into memory or a temporary file. performAction runs one action at a time through
 * activeAction and records lastAction, which readPart depends on.
 */
package ObriLix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

public class MimeMessage extends BaseMessage {

    /**
     * transfer is shared by readPart and writePartBody. Each sets its input and output fields,
     * runs one codec call and clears them in finally, so those methods must not run at the same
     * time.
     */
    private UrlEncoder2 transfer = new UrlEncoder2(null,  new Object() );

    /**
     * Non-zero while performAction is running and used to reject a second action. lastAction keeps
     * the code of the last finished action (1 file, 2 bytes, 6 stream) so readPart knows where the
     * parsed offsets point.
     */
    private int activeAction = 0;

    private int lastAction = 0;

    private String boundaryPrefix = "boundary";

    /**
     * Caps how many parts parseMessage collects; -1 removes the cap.
     */
    private int maxParts = 100;

    private boolean dontQuoteBoundary = false;
    private boolean includeHeaders = false;

    /**
     * Raw header bytes that parseHeaderBlock decodes next; parseMessage reassigns it before each
     * call.
     */
    private byte[] headerBlock = CryptoProvider.EMPTY_BYTES;

    /**
     * Root content captured at parse time: the file path bytes for action 1, the message bytes for
     * action 2, and the root content as it was for action 6.
     */
    private byte[] sourceData = CryptoProvider.EMPTY_BYTES;

    /**
     * Drive write progress: totalSize is the sum of part sizes plus one, and bytesDone is the
     * percent already assigned to parts that have been written.
     */
    private long totalSize = 0;
    private int bytesDone = 0;
    private boolean dontFoldHeaders = false;
    private boolean ignoreInvalidQP = false;
    /**
     * When set, a CRLF is written before the first boundary.
     */
    private boolean emitPreamble = true;
    private String tempFilePath = "";
    
    private Vector parts = new Vector();
    
    private MimePart rootPart = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private DataHandler listener = null;
    
    private boolean requireVersionHeader = false;
    private static Random random = new Random();

    
    
    /*** Construct the MIME parser and attach the optional listener. */
    public MimeMessage(Object listener, Object syncLock) {
        super(syncLock);
        if (listener instanceof DataHandler) {
            this.listener = (DataHandler)listener;
        }
        rootPart = createRootPart();
    }

    
    public void setDontFoldHeaders(boolean fold) {
        dontFoldHeaders = fold;
    }
    
    public boolean isDontFoldHeaders() {
        return dontFoldHeaders;
    }



    /**
     * Each known name works as a getter when the setting has no value, returning the current value
     * as text, and as a setter otherwise, returning an empty string. Unknown names go to the base
     * class.
     */
    protected String handleProperty(HeaderParameter setting) {
        String result = "";
        if (setting.nameEquals("TempFilePath")) {
            if (setting.isNoValue()) {
                return getTempFilePath();
            }
            else {
                setTempFilePath(setting.getValue());
            }
        }
        else if (setting.nameEquals("MaxParts")) {
            if (setting.isNoValue()) {
                return "" + getMaxParts();
            }
            else {
                setMaxParts(setting.getIntValue());
            }
        }
        else if (setting.nameEquals("IncludeHeaders")) {
            if (setting.isNoValue()) {
                return "" + includeHeaders;
            }
            else {
                includeHeaders = setting.getBooleanValue();
            }
        }
        else if (setting.nameEquals("RequireVersionHeader")) {
            if (setting.isNoValue()) {
                return "" + requireVersionHeader;
            }
            else {
                requireVersionHeader = setting.getBooleanValue();
            }
        }

        else if (setting.nameEquals("DontFoldHeaders")) {
            if (setting.isNoValue()) {
                return "" + isDontFoldHeaders();
            }
            else {
                setDontFoldHeaders(setting.getBooleanValue());
            }
        }
        else if (setting.nameEquals("DontQuoteBoundary")) {
            if (setting.isNoValue()) {
                return "" + isDontQuoteBoundary();
            }
            else {
                setDontQuoteBoundary(setting.getBooleanValue());
            }
        }
        else if (setting.nameEquals("IgnoreInvalidQPEncoding")) {
            if (setting.isNoValue()) {
                return "" + ignoreInvalidQP;
            }
            else {
                ignoreInvalidQP = setting.getBooleanValue();
            }
        }
        else {
            return super.handleProperty(setting);
        }
        return result;
    }

    /*** Configure the maximum number of MIME parts to read. */
    public void setMaxParts(int aMaxParts) {
        maxParts = aMaxParts;
        if (parts.size() > aMaxParts) {
            if (aMaxParts != -1) {
                parts.setSize(aMaxParts);
            }
        }
    }

    /*** Return the current max-part value. */
    public int getMaxParts() {
        return maxParts;
    }

    /*** Clear all MIME parts and related information. */
    public void reset() {
        parts.clear();
        rootPart = createRootPart();
    }

    /*** Parses the message data held in the root part. */
    public void parse() {
        runAction(2);
    }


    /**
     * Sets the path for writing temporary files to disk.
     * @param newTempFilePath
     */
    public void setTempFilePath(String newTempFilePath) {
        tempFilePath = CodecUtil.nullToEmpty(newTempFilePath);
    }

    /**
     * Retrieves the path that temporary files will be written to disk.
     * @return  String
     */
    public String getTempFilePath() {
        return tempFilePath;
    }

    /**
     * Gets the current MIME boundary.
     * @return  String
     */
    public String getBoundary() {
        return rootPart.getBoundary();
    }

    /**
     * Sets the boundary for encoding.
     * @param aBoundaryName     New boundary name.
     */
    public void setBoundaryName(String aBoundaryName) {
        rootPart.setBoundary(aBoundaryName);
    }

    /**
     * Sets the content-type of the root node.
     * @param aContentType  MIME type.
     */
    public void setContentType(String aContentType) {
        // The content type is replaced only when it differs; a null argument throws from equals.
        if (aContentType.equals(rootPart.getContentType())) {
            return;
        }
        rootPart.setContentType(aContentType);
    }

    /**
     * Sets the content-encoding header of the root node.
     * @param aEncoding  Transfer encoding, e.g. base64.
     */
    public void setContentEncoding(String aEncoding) {
        if (aEncoding.equals(rootPart.getTransferEncoding())) {
            return;
        }
        rootPart.setTransferEncoding(aEncoding);
    }
    
    /** 
     * Sets the content data of the root part.
     */
    public void setPartData(byte[] data) {
        // A null array is replaced by the empty array, so later reads of content never see null.
        rootPart.content = data != null ? data : CryptoProvider.EMPTY_BYTES;
    }
    
    /**
     * Gets the raw headers of the root part.
     * @return java.lang.String
     */
    public String getRawHeaders() {
        return rootPart.getRawHeaders();
    }

    /**
     * Sets the raw headers of the root part.
     * @param aRawHeaders   New header lines.
     */
    public void setRawHeaders(String aRawHeaders) {
        rootPart.setRawHeaders(aRawHeaders);
    }

    /**
     * Returns whether the boundary is left unquoted.
     */
    public boolean isDontQuoteBoundary() {
        return dontQuoteBoundary;
    }

    /**
     * Sets whether the boundary is left unquoted.
     */
    public void setDontQuoteBoundary(boolean aDontQuoteBoundary) {
        dontQuoteBoundary = aDontQuoteBoundary;
    }

    /**
     * Returns a java.util.Vector of MIME parts in this document.
     */
    public Vector getParts() {
        // This is the live vector, so changes the caller makes affect later reads and writes.
        return parts;
    }

    /**
     * Returns the MIME part at the given index.
     *
     */
    public MimePart getPart(int aIndex) {
        // An index outside the vector throws AuthException with code 202.
        if (aIndex < 0 || aIndex >= parts.size()) {
            throw new AuthException(202, 
                "MIMEPart index was outside the bounds of the array.");
        }
        return (MimePart) parts.get(aIndex);
    }

    /**
     * Reads a part's data into a file or into a byte array.
     *
     * @param aPart         MimePart to read data from.
     * @param aWriteToFile  Write data to a file or to a memory string.
     */
    public void readPart(MimePart aPart, boolean aWriteToFile) {
        // Reopens the source of the last parse and decodes one part's byte range from it. The
        // range stream is limited to the part's offset and length. It is decoded by the part's
        // encoding index: 1 goes to the quoted-printable decoder, 2 to base64, and anything else
        // is copied as is. The result lands in a temporary file whose path is stored on the part,
        // or in the part's content.
        InputStream is = null;
        int availableBefore = 0;
        int i;
        byte[] buffer;

        try {
            // false when reading from the caller's input stream
            boolean ownStream = true;
            // Only actions 1, 2 and 6 set an input stream here.
            switch (lastAction) {
            case 1:
                try {
                    is = new FileInputStream(CodecUtil.newString(sourceData));
                }
                catch (IOException e) {
                    throw new AuthException(303,
                        "Could not open file \"" + CodecUtil.newString(rootPart.content) + "\".");
                }
                break;

            case 2:
                is = new ByteArrayInputStream(sourceData);
                break;

            case 6:

                is = inputStream;

                try {
                    // Marking with the available count lets the finally block reset to this point.
                    // Without mark support, the available count is remembered for the finally
                    // block instead.
                    if (inputStream.markSupported()) {
                        inputStream.mark(inputStream.available());
                    }
                    else {
                        availableBefore = inputStream.available();
                    }
                }
                catch (IOException e) {
                }
                ownStream = false;
                break;
            }

            transfer.input = new RangeInputStream(is, aPart.offset, aPart.length, ownStream);
            File fd = null;

            if (aWriteToFile) {
                try {
                    // The temporary file is created under tempFilePath; its output stream is
                    // closed in finally along with any other output.
                    fd = tempFileFactory.createTempFile(tempFilePath);
                    transfer.output = new FileOutputStream(fd);
                }
                catch (IOException e) {
                    throw new AuthException(306, "Could not create temporary file.");
                }
                /* close in finally */
            }
            else {
                transfer.output = new ByteArrayOutputStream();
            }
            try {
                switch (aPart.getEncodingIndex()) {
                case 1:
                    transfer.decodeQuotedPrintableLenient(ignoreInvalidQP);
                    break;
                case 2:
                    transfer.decodeBase64();
                    break;
                default:
                    // Unencoded parts are copied in 64 KiB chunks until read returns zero or less.
                    buffer = new byte[65536];
                    while ((i = transfer.input.read(buffer)) > 0) {
                        transfer.output.write(buffer, 0, i);
                    }
                    break;
                }
            }
            catch (IOException e) {
                throw new AuthException(304, "Could not write to file.");
            }
            if (aWriteToFile) {
                // Writing to a file stores the absolute path in the part; reading to memory
                // replaces the part's content with the decoded bytes.
                aPart.setFilePath(fd.getAbsolutePath());
            }
            else {
                aPart.content = ((ByteArrayOutputStream) transfer.output).toByteArray();
            }
        }
        finally {
            // The caller's stream from action 6 is not closed here; it is rewound instead, so a
            // later read can start from the same position.
            if (transfer.input != null && 6 != lastAction) {
                try {
                    transfer.input.close();
                }
                catch (IOException ex) {
                }
            }
            if (transfer.output != null) {
                try {
                    transfer.output.close();
                }
                catch (IOException ex) {
                }
            }
            if (6 == lastAction && inputStream != null) {
                try {
                    if (inputStream.markSupported()) {
                        inputStream.reset();
                    }
                    else {
                        inputStream.skip(inputStream.available() - availableBefore);
                    }
                }
                catch (IOException e) {
                }
            }
            // Clearing the shared transfer fields leaves it ready for the next read or write.
            transfer.input = null;
            transfer.output = null;
        }
    }

    /**
     * Returns the size of the MIME part data.
     *
     */
    public int getPartSize(int aIndex) {
        return getPart(aIndex).getSize();
    }

    /**
     * Parses the MIME document from the stream.
     *
     */
    void parseMessage(InputStream aStream, long aStreamLen) {
        // Progress is reported through a ProgressInputStream scaled from 0 to 100 over aStreamLen.
        // Header blocks are read up to each blank line (CRLF CRLF), and bodies are read up to each
        // "--boundary".
        ProgressInputStream progressIn = new ProgressInputStream(aStream, aStreamLen, 0, 100, this, syncLock);
        DelimitedInputStream input = new DelimitedInputStream(progressIn, CryptoProvider.CRLF_CRLF_BYTES);

        if (aStream.markSupported()) {
            try {
                aStream.mark(aStream.available());
            }
            catch (IOException ioe) {
                throw new AuthException(ioe);
            }
        }

        // When raw headers were preset, nothing is read here, so the stream's start is treated as
        // the body. Otherwise the headers up to the first blank line are taken, and a CRLF is
        // appended to end the last header line.
        if (headerBlock.length == 0) {
            ByteBuilder2 sb = new ByteBuilder2();
            sb.assign(input.readAll());
            sb.append(CryptoProvider.CRLF_BYTES);
            headerBlock = sb.toByteArray();
        }
        parseHeaderBlock(rootPart);

        // Uses the first MIME-Version header, with parenthesised comments removed and the value
        // trimmed, so "1.0 (mailer)" becomes "1.0". A missing header leaves "" and fails with code
        // 281.
        if (requireVersionHeader) {
            Vector headers = rootPart.getHeaders();
            String version = "";
            for (int i = 0; i < headers.size(); i++) {
                HeaderField field = (HeaderField) headers.elementAt(i);
                if (field.matchesName("MIME-Version")) {
                    version = field.getValue().replaceAll("(\\([^\\)]*\\))", "").trim();
                    break;
                }
            }
            if (!version.equals("1.0")) {
                throw new AuthException(281, "Unknown MIME Version.");
            }
        }

        // The root body starts right after its headers and runs to the first delimiter. For
        // example, boundary "abc", offset 100 and a position of 150 just past "--abc" give a
        // length of 150 - 100 - 5 = 45.
        rootPart.offset = input.getPosition();
        if (0 != getBoundary().length()) {
            input.setDelimiter(CodecUtil.toBytes("--" + getBoundary()));
            input.readAsString(propertyTable);
            rootPart.length = input.getPosition() - rootPart.offset - (getBoundary().length() + 2);

            byte[] headerBytes = null;
            MimePart part = null;
            String dashBoundary = "--" + getBoundary();
            int delimiterLength = dashBoundary.length() + 2;

            // Each pass reads one part. The loop ends at the cap, or when the text after a
            // delimiter starts with "--", which marks the closing delimiter.
            while ((maxParts == -1 || parts.size() < maxParts)) {
                input.setDelimiter(CryptoProvider.CRLF_CRLF_BYTES);
                headerBytes = input.readAll();
                if (ByteBuilder2.startsWith(headerBytes, CodecUtil.toBytes("--"))) {
                    break;
                }
                part = createPart();

                // Header bytes begin with the CRLF that ends the delimiter line; it is dropped and
                // a CRLF appended so the block parses as header lines. Without that leading CRLF
                // the part gets no headers.
                if (ByteBuilder2.startsWith(headerBytes, CryptoProvider.CRLF_BYTES)) {
                    ByteBuilder2 sb = new ByteBuilder2();
                    sb.assign(headerBytes, 2, headerBytes.length - 2);
                    sb.append(CryptoProvider.CRLF_BYTES);
                    headerBlock = sb.toByteArray();
                }
                else {
                    headerBlock = CryptoProvider.EMPTY_BYTES;
                }

                parseHeaderBlock(part);

                part.offset = input.getPosition();
                input.setDelimiter(CodecUtil.toLatin1Bytes(dashBoundary));
                // The body ends before the next delimiter and the CRLF preceding it. For example,
                // boundary "abc" gives delimiterLength 7, so offset 200 and position 260 give a
                // length of 53. Reaching the end without a delimiter throws code 282.
                if (input.hitDelimiter()) {
                    part.length = input.getPosition() - part.offset - delimiterLength;
                }
                else {
                    throw new AuthException(282, "No MIME-boundary found.");
                }
                addPart(part);
            }
        }
        else {
            // Without a boundary the remainder is one part: the root itself, with headers parsed
            // again from the raw header text and added as parts[0].
            rootPart.length = aStreamLen - rootPart.offset;
            headerBlock = CodecUtil.toBytes(getRawHeaders());
            parseHeaderBlock(rootPart);
            parts.add(rootPart);
        }

        try {
            // Returns the source to where it was marked, so a caller's stream is left at its
            // start. Without mark support, skip is called with the negated read count.
            if (aStream.markSupported()) {
                aStream.reset();
            }
            else {
                aStream.skip(-input.getTotalRead());
            }
        }
        catch (IOException e) {
            throw new AuthException(e);
        }
    }

    /**
     * Both factories can be overridden to supply another part type for the root and for each child
     * part.
     */
    protected MimePart createRootPart() {
        return new MimePart(false, this);
    }

    protected MimePart createPart() {
        return new MimePart(false, this);
    }

    /**
     * Builds the header text for one part as "Name: value" lines, each ended by CRLF and folded at
     * 70 columns unless dontFoldHeaders is set. For the root it first fills in a boundary from
     * boundaryPrefix and the encoded bytes of a random int, and sets multipart/mixed when the type
     * is empty. It also inserts MIME-Version 1.0 as the first header, which changes the root's
     * header list in place.
     */
    private String formatPartHeaders(MimePart aPart) {
        if (aPart == rootPart && 0 == getBoundary().length()) {
            setBoundaryName(boundaryPrefix + CodecUtil.toLatin1String(CodecUtil.encode(1, CodecUtil.intToBytesOfLength(random.nextInt(), 4))));
        }
        if (aPart == rootPart && aPart.getContentType().equals("")) {
            aPart.setContentType("multipart/mixed");
        }
        StringBuffer result = new StringBuffer();
        Vector headers = aPart.getHeaders();
        if (aPart == rootPart) {
            Vector rawHeaders = aPart.getHeaders();
            if (!HeaderUtil.hasHeader(rawHeaders, "MIME-Version")) {
                rawHeaders.insertElementAt(new HeaderField("MIME-Version", "1.0"), 0);
            }
        }

        for (int i = 0; i < headers.size(); i++) {
            HeaderField header = (HeaderField) headers.elementAt(i);
            String tPrefix = header.getName() + ": ";
            if (!dontFoldHeaders) {
                result.append(propertyTable.foldHeader(tPrefix, header.getValue(), 70));
            }
            else {
                result.append(tPrefix + header.getValue());
            }
            result.append("\r\n");
        }
        return result.toString();
    }

    private void parseHeaderBlock(MimePart aPart) {
        // Decodes headerBlock to text through propertyTable and decodes encoded words in each
        // value. It then passes each header to the listener, with index -1 for the root, before
        // the part interprets the fields.
        String block = propertyTable.decodeBytes(headerBlock);
        Vector tempHeaders = new Vector();

        HeaderUtil.parseHeaders(tempHeaders, block);

        for (int i = 0; i < tempHeaders.size(); i++) {
            HeaderField header = (HeaderField) tempHeaders.elementAt(i);
            header.setValue(propertyTable.decodeEncodedWords(header.getValue()));
        }

        // A new part is added after its headers are parsed, so its index is the current count.
        int partIndex = parts.size();
        if (aPart == rootPart) {
            partIndex = -1;
        }

        for (int pass = 0; pass < tempHeaders.size(); pass++) {
            HeaderField header = (HeaderField) tempHeaders.elementAt(pass);
            notifyListener(partIndex, header.getName(), CodecUtil.toBytes(header.getValue()));
        }

        aPart.parseHeaders(tempHeaders, true, aPart == rootPart);
    }

    private void writePart(OutputStream out, int index) {
        MimePart part = getPart(index);
        writePartBody(out, part);
    }

    /**
     * Uses the part's input stream if it has one, else its file path, else its in-memory content.
     * Its progress covers a share of 0 to 100 in proportion to its size: a 300-byte part with
     * totalSize 1001 gets 30000 / 1001 = 29 percent.
     */
    private void writePartBody(OutputStream out, MimePart part) {
        InputStream inputStream;
        try {
            if (part.getInputStream() != null) {
                inputStream = part.getInputStream();
            }
            else {
                if (part.getFilePath().length() > 0) {
                    try {
                        inputStream = new FileInputStream(part.getFilePath());
                    }
                    catch (IOException e) {
                        throw new AuthException(4, "Could not open file \"" + part.getFilePath() + "\" for read.");
                    }
                }
                else {
                    inputStream = new ByteArrayInputStream(part.content);
                }
            }

            int size = part.getSize();
            // The long multiplication keeps large sizes from overflowing int; totalSize starts at
            // 1 in writeMessage, so the divisor is at least one when sizes are not negative.
            int progressDelta = (int) (size * 100L / totalSize);
            transfer.input = new ProgressInputStream(inputStream, size, bytesDone, bytesDone + progressDelta, this, syncLock);
            transfer.output = out;
            bytesDone += progressDelta;
            try {
                switch (part.getEncodingIndex()) {
                case 1:
                    transfer.encodeQuotedPrintable();
                    break;
                case 2:
                    transfer.encodeBase64();
                    break;
                default:
                    byte[] buffer = new byte[20000];
                    int i;
                    while ((i = transfer.input.read(buffer)) > 0) {
                        transfer.output.write(buffer, 0, i);
                    }
                    break;
                }
            }
            catch (IOException e) {
                throw new AuthException(304, "Could not write to file.");
            }
        }
        finally {
            // The part's input is closed after writing, even a stream the part supplied; the
            // output belongs to the caller and is left open.
            if (transfer.input != null) {
                try {
                    transfer.input.close();
                }
                catch (IOException ex) {
                }
            }
            transfer.input = null;
            transfer.output = null;
        }
    }

    private static void writeBytes(OutputStream out, byte[] data) {
        writeRange(out, data, 0, data.length);
    }

    /**
     * Any write failure becomes AuthException code 304, with the cause attached.
     */
    private static void writeRange(OutputStream out, byte[] data, int offset, int length) {
        try {
            out.write(data, offset, length);
        }
        catch (Exception e) {
            throw new AuthException(e, 304, "Could not write to file.");
        }
    }

    /**
     * For each part it writes a CRLF, the part headers, a blank line, the encoded body, a CRLF and
     * the "--boundary" delimiter, then ends with "--" CRLF to close the last delimiter. With no
     * parts, only the optional root headers are written.
     */
    private void writeMessage(OutputStream aOutputStream) {
        // Root headers are formatted even when they are not written, because that step sets the
        // boundary and content type that the delimiters below use.
        String rootPartHeaders = formatPartHeaders(rootPart);

        if (includeHeaders) {
            writeBytes(aOutputStream, CodecUtil.toLatin1Bytes(rootPartHeaders));
        }
        if (parts.size() > 0) {
            if (emitPreamble) {
                writeBytes(aOutputStream, CryptoProvider.CRLF_BYTES);
            }
            byte dashes[] = CodecUtil.toLatin1Bytes("--" + getBoundary());
            writeBytes(aOutputStream, dashes);
            bytesDone = 0;
            // Starting at 1 keeps the progress divisor non-zero when every part is empty.
            totalSize = 1;
            for (int i = 0; i < parts.size(); i++) {
                totalSize += getPartSize(i);
            }
            for (int i = 0; i < parts.size(); i++) {
                MimePart part = getPart(i);

                writeBytes(aOutputStream, CryptoProvider.CRLF_BYTES);
                String formattedPartHeaders = formatPartHeaders(part);

                writeBytes(aOutputStream, CodecUtil.toLatin1Bytes(formattedPartHeaders));

                writeBytes(aOutputStream, CryptoProvider.CRLF_BYTES);

                writePart(aOutputStream, i);
                writeBytes(aOutputStream, CryptoProvider.CRLF_BYTES);

                writeBytes(aOutputStream, dashes);
            }
            writeBytes(aOutputStream, CodecUtil.toLatin1Bytes("--\r\n"));
        }
    }

    public void runAction(int action) {
        performAction(action);
    }

    /** Start the specified action. */
    private void performAction(int action) {
        // Action codes: 1 parses a file whose path is the root content, 2 parses the root content
        // bytes, 6 parses inputStream, 3 writes to a file named by the root content, 4 writes into
        // the root content, 5 resets, and 7 writes to outputStream. Any other code does nothing.
        // The parse actions copy the raw headers into headerBlock and the root content into
        // sourceData before reset() replaces the root, then restore the content.
        InputStream tInputStream = null;
        OutputStream tOutputStream = null;
        synchronized (syncLock) {
            // The busy check and the claim happen together under syncLock, so a second caller gets
            // code 284; activeAction is cleared in finally even when the action fails.
            if (activeAction != 0) {
                throw new AuthException(284, "Busy performing current action.");
            }
            activeAction = action;
        }
        try {
            try {
                long streamLength;
                File f = null;
                
                switch (action) {
                case 1:
                    sourceData = rootPart.content;
                    if (propertyTable.getPrimaryCharset().length() > 0) {
                        headerBlock = CodecUtil.toBytes(getRawHeaders(), propertyTable.getPrimaryCharset());
                    }
                    else {
                        headerBlock = CodecUtil.toBytes(getRawHeaders());
                    }
                    String tFilePath = CodecUtil.newString(sourceData);
                    tInputStream = new FileInputStream(tFilePath);
                    reset();
                    rootPart.content = sourceData;
                    f = new File(tFilePath);
                    streamLength = f.length();
                    parseMessage(tInputStream, streamLength);
                    break;
                case 2:
                    sourceData = rootPart.content;
                    if (propertyTable.getPrimaryCharset().length() > 0) {
                        headerBlock = CodecUtil.toBytes(getRawHeaders(), propertyTable.getPrimaryCharset());
                    }
                    else {
                        headerBlock = CodecUtil.toBytes(getRawHeaders());
                    }
                    tInputStream = new ByteArrayInputStream(rootPart.content);
                    reset();
                    rootPart.content = sourceData;
                    streamLength = sourceData.length;
                    parseMessage(tInputStream, streamLength);
                    break;
                case 6:
                    sourceData = rootPart.content;
                    if (propertyTable.getPrimaryCharset().length() > 0) {
                        headerBlock = CodecUtil.toBytes(getRawHeaders(), propertyTable.getPrimaryCharset());
                    }
                    else {
                        headerBlock = CodecUtil.toBytes(getRawHeaders());
                    }
                    tInputStream = inputStream;
                    reset();
                    rootPart.content = sourceData;
                    // For a caller stream, the length is taken from available().
                    streamLength = tInputStream.available();
                    parseMessage(tInputStream, streamLength);
                    break;
                case 3:
                    tOutputStream = new FileOutputStream(CodecUtil.newString(rootPart.content));
                    writeMessage(tOutputStream);
                    break;
                case 4:
                    tOutputStream = new ByteArrayOutputStream();
                    writeMessage(tOutputStream);
                    rootPart.content = ((ByteArrayOutputStream) tOutputStream).toByteArray();
                    break;
                case 5:
                    reset();
                    break;
                case 7:
                    tOutputStream = outputStream;
                    writeMessage(tOutputStream);
                    break;
                default:
                    break;
                }
            }
            catch (IOException e) {
                // IOExceptions from opening files map to code 303; other exceptions propagate
                // unchanged.
                throw new AuthException(303, "Could not open file.");
            }
        }
        finally {
            if (tInputStream != null) {
                // Action 6's stream belongs to the caller and stays open. Streams opened here are
                // closed, and so is every output stream, including the caller's outputStream for
                // action 7.
                if (6 != action) {
                    try {
                        tInputStream.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
            if (tOutputStream != null) {
                try {
                    tOutputStream.close();
                }
                catch (IOException e) {
                }
            }
            tInputStream = null;
            tOutputStream = null;

            // lastAction is set even when the action failed, so readPart uses the source of the
            // most recent attempt.
            lastAction = action;
            activeAction = 0;
        }
    }

    /**
     * Index -1 stands for the root part; other indices are positions in parts.
     */
    public void notifyListener(int index, String name, byte[] value) {
        if (listener != null) {
            listener.onHeader(index, name, value);
        }
    }

    public void notifyProgress(int percent) {
        if (listener != null) {
            listener.onProgress(percent);
        }
    }
    
    public void addPart(MimePart part) {
        parts.add(part);
    }
}
