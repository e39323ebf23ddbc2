/*
 * Converts data between raw bytes and UU, Base64, quoted-printable, URL, ISO-2022-JP, yEnc, HEX or
 * XML-entity text, and hashes it with MD5, SHA1 or an HMAC. A caller sets the data or file names
 * and a format number, then calls encode or decode. Both run execute, which claims the busy flag,
 * picks the input and output streams, dispatches to one per-format routine and finally copies any
 * in-memory result into encodedData or decodedData. The routines share the input and output
 * fields, the scratch buffers and cursors of the UU and quoted-printable code, and the progress
 * counters, so execute refuses a second operation while one is running. As they read, routines
 * call reportProgress, which turns the drop in input.available() into percentage events for the
 * listener.
 */
package ObriLix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * Encodes and decodes data in the UU, Base64, QuotedPrintable, URL, ISO-2022-JP, yEnc, HEX and
 * XML-entity formats, and computes MD5, SHA1 and HMAC digests.
 */
public class UrlEncoder2 extends ScriptRecorder {
    /**
     * Raw HMAC key bytes used by computeHmac; setHmacKey stores text as its bytes or, with a "0x"
     * prefix, as decoded HEX.
     */
    private byte[] hmacKey = CryptoProvider.EMPTY_BYTES;
    /**
     * Algorithm name for computeHmac: "SHA1" or "MD5", either optionally followed by "-" and a bit
     * count that truncates the MAC, for example "SHA1-96".
     */
    private String hmacAlgorithm = "SHA1";
    /**
     * Format numbers accepted by setFormat and switched on by execute. MD5, SHA1 and HMAC are only
     * handled on encode; decode rejects them with error 19.
     */
    private static final int FORMAT_UU = 0;
    private static final int FORMAT_BASE64 = 1;
    private static final int FORMAT_QUOTED_PRINTABLE = 2;
    private static final int FORMAT_URL = 3;
    private static final int FORMAT_ISO_2022 = 4;
    private static final int FORMAT_X_YENC = 5;
    private static final int FORMAT_MD5 = 6;
    private static final int FORMAT_SHA1 = 7;
    private static final int FORMAT_HEX = 8;
    private static final int FORMAT_XML_ENTITY = 9;
    private static final int FORMAT_HMAC = 10;

    /**
     * Raw bytes per UU line: 45 bytes make 15 three-byte groups and so 60 encoded characters, plus
     * the length character and CRLF.
     */
    private static final int LINE_LENGTH_UU = 45;

    /**
     * Performs no operation.
     */
    private static final int ACTION_NONE = 0;

    /**
     * Action run by encode().
     */
    private static final int ACTION_ENCODE = 2;

    /**
     * Action run by decode().
     */
    private static final int ACTION_DECODE = 1;

    /**
     * Action in progress, or ACTION_NONE when idle; set under syncLock by execute and cleared in
     * its finally block.
     */
    private int busyOperation = ACTION_NONE;

    /**
     * Streams of the current operation: execute sets them, every format routine reads and writes
     * through them, and closeStreams sets both back to null.
     */
    InputStream input = null;
    OutputStream output = null;
    private int progressInterval = 1; /* After every 1% of the total */
    /**
     * Multiplier of progressInterval giving the next percentage to report; execute resets it to 1
     * and reportProgress raises it after each event, so no percentage is reported twice in one
     * operation.
     */
    private int progressStep = 1;
    /**
     * Value of input.available() when the operation started, used as the denominator of the
     * percentage; 0 when the stream could not tell or was empty, which makes reportProgress do
     * nothing.
     */
    private int totalInputBytes = 0;
    /**
     * Checked by reportProgress only; the 0% event sent at the start of execute ignores it.
     */
    private boolean progressEnabled = true;
    /**
     * When false, openOutputFile refuses an existing file; the value is also handed to
     * RollingFileOutputStream for split encode output.
     */
    private boolean overwrite = false;
    /**
     * One of the FORMAT_ numbers, read by execute each time encode or decode runs.
     */
    protected int format = 0;
    /**
     * Name written into the UU begin line and the yEnc header, and set from the name found when
     * decoding either format. A value ending in CryptoProvider.FILE_SEPARATOR is treated by
     * readUuHeader as a folder that the decoded name is appended to. It is kept between
     * operations.
     */
    private String fileName = "";
    /**
     * Mode text written after "begin" by encodeUu; readUuHeader replaces it with the mode read
     * from a decoded header.
     */
    private String fileMode = "755";
    /**
     * Encoded bytes: the input of decode when no stream or encodedFileName is used, and the output
     * of encode when it writes to memory.
     */
    private byte[] encodedData = CryptoProvider.EMPTY_BYTES;
    /**
     * Plain bytes: the input of encode when no stream or existing decodedFileName is used, and the
     * output of decode when it writes to memory.
     */
    private byte[] decodedData = CryptoProvider.EMPTY_BYTES;
    /**
     * When non-empty, decode reads this file and encode writes split files under this name.
     */
    private String encodedFileName = "";
    /**
     * When non-empty, decode writes this file and encode reads it if it exists.
     */
    private String decodedFileName = "";

    /* Used to switch between providing streams or filenames */
    private InputStream defaultInput = null;
    /**
     * When non-null, execute uses this stream instead of choosing one; closeOutput stays false for
     * it, so execute leaves it open.
     */
    private OutputStream defaultOutput = null;
    /**
     * Set only for streams execute opened itself, so closeStreams never closes a caller's stream.
     */
    private boolean closeInput = false;
    private boolean closeOutput = false;
    /**
     * True while the output is a file; the UU branch of encode uses it to pick a default name, and
     * execute clears it in finally.
     */
    private boolean usingFile = false;
    /**
     * Base64 characters per line. encodeBase64 breaks a line only when its count, which grows by
     * 4, equals this value, so 76 gives lines of 19 groups from 57 input bytes.
     */
    private int lineLength = 76;
    private boolean unusedFlag = false;
    /**
     * Passed unchanged to RollingFileOutputStream by openSplitOutput and read or written through
     * the MaxFileSize property.
     */
    private long fileSize = 0; /* Maximum size of each split output file */

    /**
     * Index into buffers of the array outputBuffer currently points to; writeQpLine flips it
     * between 0 and 1 on each call.
     */
    int bufferIndex = 0;
    /**
     * Cursor into inputBuffer for the UU routines.
     */
    int inputPos = -1;
    /**
     * Count of bytes held in outputBuffer; the UU routines and the quoted-printable encoder fill
     * it, and writeQpLine reduces it to the carried-over tail.
     */
    int outputLen = -1;
    /**
     * The two arrays that outputBuffer alternates between.
     */
    byte[][] buffers = null;
    /**
     * Holds one UU line during decode and up to 45 raw bytes plus zero padding during encode;
     * readInput also fills it while the UU header is searched, leaving the first data line at its
     * start.
     */
    byte[] inputBuffer = null;
    /**
     * Line being built; always one of the two arrays in buffers.
     */
    byte[] outputBuffer = null;
    /**
     * Used by encodeYenc only: zero, a negative value or a value not below the input size gives a
     * single part.
     */
    private long partSize = 0; /*
     * When encoding a file, this parameter is used to
     * split the file into multiple parts
     */
    private int yencLineLength = 128;
    /**
     * In decodeYenc 0 skips all checks, 1 checks crc32 only when the final trailer has one, and 2
     * requires it; with 0, encodeYenc also omits the whole-data crc32.
     */
    private int crcMode = 2; /* none (0), simple (1), full (2) */
    /**
     * Copied from RotatingFileInputStream after decode or from RollingFileOutputStream after
     * encode; encode resets it to 0 before opening split output.
     */
    private int fileIndex = 0;
    /**
     * Receives progress percentages; null when the constructor was given an object that is not an
     * IntListener.
     */
    private IntListener listener = null;

    /**
     * Keeps listener only when it is an IntListener, so any other object silently means no
     * progress events. Sets up the two 100-byte line buffers, which hold the longest UU line of 63
     * bytes and a quoted-printable line with the characters writeQpLine adds, and fills the shared
     * Base64 tables.
     */
    public UrlEncoder2(Object listener, Object owner) {
        super(owner);
        if (listener instanceof IntListener) {
            this.listener = (IntListener) listener;
        }
        buffers = new byte[2][]; /*
         * Double buffering is used to avoid copying over
         * the outputBuffer to a temporary buffer
         */
        buffers[0] = new byte[100];
        buffers[1] = new byte[100];
        // 63 bytes is one full UU line: length character, 60 data characters and CRLF.
        inputBuffer = new byte[63];
        outputBuffer = buffers[bufferIndex];
        // The tables are static, so every construction rewrites them with the same values.
        initTables();
    }

    /**
     * Handles four named properties: with no value the current setting is returned as text, with a
     * value it is stored and "" is returned. Any other name is passed to the superclass. For
     * example, querying MaxFileSize returns fileSize as a decimal string, and setting HMACKey goes
     * through setHmacKey, so a "0x" value is decoded as HEX.
     */
    @Override
    protected String getConfigProperty(ParsedParameter parsedParameter) {

        if (parsedParameter.nameEquals("MaxFileSize")) {

            if (parsedParameter.isValueless())
                return getFileSize() + "";
            else
                setFileSize(parsedParameter.getLong());

        } else if (parsedParameter.nameEquals("HMACKey")) {

            if (parsedParameter.isValueless())
                return getHmacKey();
            else
                setHmacKey(parsedParameter.getValue());

        } else if (parsedParameter.nameEquals("HMACAlgorithm")) {

            if (parsedParameter.isValueless())
                return getHmacAlgorithm();
            else
                setHmacAlgorithm(parsedParameter.getValue());

        } else if (parsedParameter.nameEquals("Base64LineLength")) {

            // Base64LineLength is stored through setLineLength.
            if (parsedParameter.isValueless())
                return getLineLength() + "";
            else
                setLineLength(parsedParameter.getInt());

        } else {

            return super.getConfigProperty(parsedParameter);
        }

        return "";
    }

    /**
     * Runs synchronously through execute and throws error 9 if this instance is already busy.
     */
    public void encode() {
        process(ACTION_ENCODE);
    }

    /**
     * Decodes encodedData, encodedFileName or a caller's stream according to format; execute
     * decides where the result goes.
     */
    public void decode() {
        process(ACTION_DECODE);
    }

    /**
     * Indicates whether progress events should be generated or not.
     */
    public void setProgressEnabled(boolean value) {
        progressEnabled = value;
    }

    /**
     * Indicates whether Base64 output lines are ended with CRLF (true) or written as one line.
     */
    public void setLineEndings(boolean value) {
        // Read only by encodeBase64; when false the line counter still resets at lineLength but
        // nothing is written, giving one long line.
        useCrlf = value;
    }

    /**
     * The value to be encoded or the decoded value.
     */
    public void setDecodedData(byte[] value) {
        // A null array is replaced through CodecUtil.nullToEmpty before its whole length is taken.
        value = CodecUtil.nullToEmpty(value);
        setDecodedData(value, 0, value.length);
    }

    /**
     * Stores count bytes from index through CodecUtil.copyOfRange; encode reads them when no input
     * stream or existing decodedFileName is set.
     */
    public void setDecodedData(byte[] bytes, int index, int count) {
        decodedData = CodecUtil.copyOfRange(bytes, index, count);
    }

    /**
     * The value to be encoded or the decoded value.
     */
    public byte[] getDecodedData() {
        return decodedData;
    }

    /**
     * The value to be decoded or the encoded value.
     */
    public void setEncodedData(byte[] bytes, int index, int count) {
        encodedData = CodecUtil.copyOfRange(bytes, index, count);
    }

    public byte[] getEncodedData() {
        return encodedData;
    }

    /**
     * Selects the encoding/decoding algorithm that will be used by the process method.
     */
    public void setFormat(int value) {
        // No check is made here: an unknown number makes encode write nothing and decode fail with
        // error 19.
        format = value;
    }

    /**
     * Same as setFormat: selects the format by its number.
     */
    public void setEncoding(int value) {
        setFormat(value);
    }

    /**
     * Returns the number characters that will be used during encoding to generate each line.
     */
    public int getLineLength() {
        return lineLength;
    }

    /**
     * Sets the number of characters per line used during Base64 encoding.
     */
    public void setLineLength(int value) {
        lineLength = value;
    }

    /**
     * The maximum size of encoded output files.
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Sets the maximum size for encoded output files.
     */
    public void setFileSize(long value) {
        fileSize = value;
    }

    /**
     * The key used when computing an HMAC.
     */
    public String getHmacKey() {
        // Turns the stored bytes back into text through CodecUtil.newString, so a key set in "0x"
        // HEX form is returned as its decoded bytes, not as the HEX text.
        return CodecUtil.newString(hmacKey);
    }

    /**
     * Sets the key used when computing an HMAC; a value starting with "0x" is read as HEX.
     */
    public void setHmacKey(String value) {
        // null and "" both store the shared EMPTY_BYTES constant.
        if ((value == null) || (value.length() == 0)) {
            hmacKey = CryptoProvider.EMPTY_BYTES;

        } else {
            hmacKey = CodecUtil.toBytes(value);

            // The HEX form needs more than the two prefix bytes, so "0x" alone is kept as two
            // literal bytes. For example, "0x0a0b" becomes the two bytes 0x0A and 0x0B.
            if ((hmacKey.length > 2) && (hmacKey[0] == '0') && ((hmacKey[1] == 'x') || (hmacKey[1] == 'X'))) {
                hmacKey = decodeHex(hmacKey, 2, hmacKey.length - 2);
            }
        }
    }

    /**
     * Indicates the algorithm to use when the Format property is set to FORMAT_HMAC.
     */
    public String getHmacAlgorithm() {
        return hmacAlgorithm;
    }

    /**
     * Indicates the algorithm to use when the Format property is set to FORMAT_HMAC.
     */
    public void setHmacAlgorithm(String value) {
        // Not checked here; computeHmac rejects an unknown name with error 19 when it runs.
        hmacAlgorithm = value;
    }

    /**
     * Slides count bytes starting at destPos to the front of inputBuffer, fills the rest with at
     * most one read from input, and returns the bytes now held as a Latin-1 string, one char per
     * byte. End of stream adds nothing, so a result exactly count long means no new data arrived,
     * which readUuHeader uses to detect the end of input. inputBuffer is left holding what was
     * returned.
     */
    private String readInput(int destPos, int count) {
        try {
            /* Put forward filled already bytes */
            System.arraycopy(inputBuffer, destPos, inputBuffer, 0, count);

            /* Complete with data read from stream */
            int reads = input.read(inputBuffer, count, inputBuffer.length - count);

            if (reads == -1) {
                reads = 0;
            }

            /* Return a copy of input buffer */
            return CodecUtil.toLatin1String(inputBuffer, 0, reads + count);

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the UU "begin" line and returns the file name it names.
     */
    String readUuHeader() {
        StringBuffer sb = null;
        final int START = 1;
        final int READ_MODE = 2;
        final int READ_NAME = 3;

        int length = 0;
        int index = 0;
        int restLength = 0;
        // A three-state scan: START looks for "begin ", READ_MODE takes the text up to the next
        // space as the mode, READ_NAME collects the name up to the line end. Each step trims what
        // it consumed through readInput, so str always mirrors the front of inputBuffer.
        int state = START;
        String str = readInput(0, 0);
        while (true) {
            switch (state) {
                case START:
                    // When found, "begin " and everything before it are dropped.
                    if ((index = str.indexOf("begin ")) != -1) {
                        state = READ_MODE;
                        str = readInput(index + 6, str.length() - (index + 6));

                    } else {
                        // Not found: only the last five characters are kept, one fewer than "begin
                        // ", so a tag split across two reads is still found. A result of exactly
                        // five means nothing more could be read and no header exists.
                        str = readInput(str.length() - 5, 5);

                        if (str.length() == 5) {
                            throw new ObriLixException(1, "Protocol error.");
                        }
                    }

                    break;

                case READ_MODE:
                    // The mode ends at the first space; without one the state goes back to START,
                    // which searches str again for "begin ".
                    if ((index = str.indexOf(" ")) != -1) {
                        fileMode = str.substring(0, index);
                        state = READ_NAME;
                        restLength = str.length() - (index + 1);
                        sb = new StringBuffer();
                        // A fresh buffer collects the name across reads.
                        str = readInput(index + 1, restLength);

                    } else {
                        state = START;
                    }

                    break;

                case READ_NAME:

                    // A line ending is present: the name is the collected text plus str up to it,
                    // and the bytes after the line end move to the front of inputBuffer so
                    // decodeUu finds the first data line at position 0.
                    if ((index = str.indexOf("\n")) != -1) {
                        restLength = str.length() - (index + 1);
                        readInput(index + 1, restLength);

                        // When the LF is preceded by a CR, the CR is left out of the name; for
                        // "a.txt\r\n", index points at the LF and is reduced by one to drop the
                        // CR.
                        if (str.indexOf("\r\n") + 1 == index) {
                            index--;
                        }

                        str = entryName(sb.toString() + str.substring(0, index));

                        // A preset fileName ending with the separator acts as a folder for the
                        // decoded name; any other preset value is replaced.
                        if (fileName.endsWith(CryptoProvider.FILE_SEPARATOR)) {
                            fileName += str;

                        } else {
                            fileName = str;
                        }

                        return fileName;

                    } else {
                        // No line end yet: all but the last character go into the name and the
                        // last stays in the buffer, so a CR whose LF arrives in the next read is
                        // still in the same string and is stripped. Getting back only that one
                        // character means the stream ended inside the name.
                        length = str.length();
                        sb.append(str.substring(0, length - 1));
                        str = readInput(length - 1, 1);

                        if (str.length() == 1) {
                            throw new ObriLixException(1, "Protocol error.");
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns the last component of a file name taken from a UU "begin" line.
     */
    private static String entryName(String name) {
        // Keeps the text after the last '/', '\' or ':', so "dir/sub\a.txt" and "C:a.txt" both
        // give "a.txt". The names "." and ".." are refused with a protocol error.
        int cut = Math.max(name.lastIndexOf('/'), Math.max(name.lastIndexOf('\\'), name.lastIndexOf(':')));
        String entry = name.substring(cut + 1);

        if (entry.equals(".") || entry.equals("..")) {
            throw new ObriLixException(1, "Protocol error.");
        }

        return entry;
    }

    /**
     * Opens path for writing, refusing an existing file unless overwrite is set (error 8). Parent
     * folders are created only when the file is missing. If opening fails, error 4 is raised when
     * the file exists and error 3 when it could not be created.
     */
    private void openOutputFile(String path) {
        File file = new File(path);
        if ((overwrite == false) && file.exists()) {
            throw new ObriLixException(8, "File \"" + path + "\" exists and Overwrite is set to false.");
        }

        File parent = file.getParentFile();
        if ((file.exists() == false) && (parent != null)) {
            parent.mkdirs();
        }

        try {
            output = new FileOutputStream(path);

        } catch (IOException e) {
            if (file.exists()) {
                throw new ObriLixException(4, "Cannot open file \"" + path + "\".");

            } else {
                throw new ObriLixException(3, "Cannot create file \"" + path + "\".");
            }
        }
    }

    /**
     * Encoded output goes through RollingFileOutputStream with fileSize as the limit per file;
     * execute later reads its file index.
     */
    private void openSplitOutput(String path) {
        output = new RollingFileOutputStream(path, fileSize, overwrite);
    }

    /**
     * Closes only the streams execute opened, as marked by closeInput and closeOutput, ignoring
     * close failures, then drops both references so no later call writes to a stale stream.
     */
    private void closeStreams() {

        try {
            if (closeInput && (input != null)) {
                input.close();
            }

        } catch (IOException exception) {

        }

        try {
            if (closeOutput && (output != null)) {
                output.close();
            }

        } catch (IOException exception) {
        }

        input = null;
        output = null;
    }

    /**
     * action is ACTION_ENCODE (2) or ACTION_DECODE (1); any other value runs nothing beyond the 0%
     * progress event.
     */
    public void process(int action) {
        execute(action);
    }

    /**
     * Runs one action from start to end on the calling thread. Only the check and set of
     * busyOperation are under syncLock, so a second caller fails at once with error 9 instead of
     * waiting. The finally block closes the streams execute opened and clears the busy flag and
     * usingFile on every exit, normal or not.
     */
    private void execute(int action) {
        synchronized (syncLock) {
            if (busyOperation != ACTION_NONE) {
                throw new ObriLixException(9, "Control is busy.");
            }

            busyOperation = action;
        }

        // The 0% event is sent on every run, whether or not progressEnabled is set.
        if (progressInterval != 0) {
            notifyProgress(0);
        }
        /* Reset parameters */
        progressStep = 1;

        try {
            // Caller-supplied streams take priority; both close flags start false so those streams
            // are left open.
            input = defaultInput;
            output = defaultOutput;
            closeOutput = false;
            closeInput = false;

            switch (action) {
                case ACTION_DECODE:

                    // In this branch the input comes from encodedFileName if it is set, otherwise
                    // from encodedData. The result goes to a file or to decodedData.
                    if (input == null) {
                        if (encodedFileName.length() > 0) {
                            input = new RotatingFileInputStream(encodedFileName);

                        } else {
                            input = new ByteArrayInputStream(encodedData);
                        }

                        // Set only when execute created the stream itself.
                        closeInput = true;
                    }

                    if (output == null) {
                        // The UU header is read before the output is opened because its file name
                        // can pick the output file. An explicit decodedFileName still wins over it.
                        if (format == FORMAT_UU) {
                            // readUuHeader consumes the begin line and leaves the first data line
                            // in inputBuffer for decodeUu, so the header is read exactly once,
                            // here.
                            fileName = readUuHeader();
                        }

                        if (decodedFileName.length() > 0) {
                            openOutputFile(decodedFileName);
                            usingFile = true;

                        } else if ((format == FORMAT_UU) && (fileName.length() > 0)) {
                            openOutputFile(fileName);
                            usingFile = true;

                        } else {
                            // Neither name is available: decoded bytes are collected in memory and
                            // copied to decodedData after the format routine returns.
                            output = new ByteArrayOutputStream();
                        }

                        closeOutput = true;
                    }

                    if (progressInterval != 0) {
                        try {
                            // available() serves as the total for percentages; a stream that
                            // cannot answer is reported through onError with code 20, and progress
                            // stays off because the total is 0.
                            totalInputBytes = input.available();

                        } catch (Exception innerException) {
                            onError(20, "The specified stream does not support Available().");
                            totalInputBytes = 0;
                        }
                    }

                    // HMAC is not listed, so it too reaches the default branch and error 19.
                    switch (format) {
                        case FORMAT_UU:
                            decodeUu();
                            break;

                        case FORMAT_BASE64:
                            decodeBase64();
                            break;

                        case FORMAT_QUOTED_PRINTABLE:
                            decodeQuotedPrintable();
                            break;

                        case FORMAT_URL:
                            decodeUrl();
                            break;

                        case FORMAT_ISO_2022:
                            decodeIso2022();
                            break;

                        case FORMAT_X_YENC:
                            decodeYenc();
                            break;

                        case FORMAT_HEX:
                            decodeHexStream();
                            break;

                        case FORMAT_XML_ENTITY:
                            decodeXmlEntities();
                            break;

                        case FORMAT_MD5:
                        case FORMAT_SHA1:
                        default:
                            throw new ObriLixException(19, "The current format does not support decoding.");
                    }

                    // Records which rotation the input stream reached.
                    if (input instanceof RotatingFileInputStream) {
                        fileIndex = ((RotatingFileInputStream) input).getRotationIndex();
                    }

                    // decodedData is replaced only when the result went to memory, not to a file or
                    // a caller's stream.
                    if (output instanceof ByteArrayOutputStream) {
                        decodedData = ((ByteArrayOutputStream) output).toByteArray();
                    }

                    break;

                case ACTION_ENCODE:

                    if (input == null) {
                        // In this branch the input comes from the file named decodedFileName if it
                        // exists, otherwise from decodedData. The result goes to files split by
                        // fileSize under encodedFileName, or to encodedData.
                        if ((new File(decodedFileName)).exists()) {

                            try {
                                // The existence test just above makes a missing file fall back to
                                // decodedData; a file that exists but cannot be opened is error 4.
                                input = new FileInputStream(decodedFileName);

                            } catch (FileNotFoundException e) {

                                throw new ObriLixException(4, "Cannot open file \"" + decodedFileName + "\".");
                            }

                        } else {
                            input = new ByteArrayInputStream(decodedData);
                        }

                        closeInput = true;
                    }

                    if (output == null) {
                        if (encodedFileName.length() > 0) {
                            // Split output always starts counting files from 0.
                            fileIndex = 0;
                            openSplitOutput(encodedFileName);
                            usingFile = true;

                        } else {
                            output = new ByteArrayOutputStream();
                        }

                        closeOutput = true;
                    }

                    if (progressInterval != 0) {
                        try {
                            totalInputBytes = input.available();

                        } catch (Exception innerException) {
                            onError(20, "The specified stream does not support Available().");
                            totalInputBytes = 0;
                        }
                    }

                    switch (format) {
                        case FORMAT_UU:

                            // The UU begin line needs a name. When writing to files, it falls back
                            // to encodedFileName. In memory, an empty fileName is an error.
                            if (usingFile && (fileName.length() == 0)) {
                                // For example, encodedFileName "out.uue" with no fileName gives
                                // the begin line the name "out.uue"; the fallback is stored in
                                // fileName, so it stays for later operations.
                                fileName = encodedFileName;

                            } else if (!usingFile && (fileName.length() == 0)) {
                                throw new ObriLixException(7, "No FileName is provided.");
                            }

                            encodeUu();
                            break;

                        case FORMAT_BASE64:
                            encodeBase64();
                            break;

                        case FORMAT_QUOTED_PRINTABLE:
                            encodeQuotedPrintable();
                            break;

                        case FORMAT_URL:
                            encodeUrl();
                            break;

                        case FORMAT_ISO_2022:
                            encodeIso2022();
                            break;

                        case FORMAT_X_YENC:
                            encodeYenc();
                            break;

                        case FORMAT_MD5:
                            computeDigest("MD5");
                            break;

                        case FORMAT_SHA1:
                            computeDigest("SHA1");
                            break;

                        case FORMAT_HMAC:
                            computeHmac();
                            break;

                        case FORMAT_HEX:
                            encodeHexStream();
                            break;

                        case FORMAT_XML_ENTITY:
                            encodeXmlEntities();
                            break;

                        // An unknown format writes nothing; with in-memory output, encodedData
                        // becomes an empty array.
                        default:
                            break;
                    }

                    if (output instanceof RollingFileOutputStream) {
                        fileIndex = ((RollingFileOutputStream) output).getFileIndex();
                    }

                    // As in decode, only an in-memory result replaces encodedData.
                    if (output instanceof ByteArrayOutputStream) {
                        encodedData = ((ByteArrayOutputStream) output).toByteArray();
                    }

                    break;

                default:
                    break;
            }

        } catch (Throwable t) {

            // IOExceptions are wrapped in ObriLixException. Everything else is rethrown unchanged.
            if (t instanceof IOException) {
                throw new ObriLixException((IOException) t);
            }

            throw sneakyThrow(t);

        } finally {
            // Runs on success and failure alike; busyOperation is cleared here without syncLock.
            closeStreams();
            busyOperation = ACTION_NONE;
            usingFile = false;
        }
    }

    /**
     * Reports the progress of the current operation to the listener.
     */
    private void reportProgress() {
        // Turns the bytes consumed so far into a percentage and emits every multiple of
        // progressInterval crossed since the last call. For example, with a total of 1000, 650
        // bytes still available and progressStep 1, progress is 35, so events 1 through 35 fire
        // and progressStep ends at 36. Nothing happens when the total is 0, which also avoids
        // dividing by zero.
        if ((progressInterval != 0) && (totalInputBytes != 0) && progressEnabled) {

            try {
                int progress = ((totalInputBytes - input.available()) * 100) / totalInputBytes;

                while (progress >= (progressInterval * progressStep)) {
                    /* Call registered event */
                    notifyProgress(progressInterval * progressStep);
                    progressStep++;
                }

            } catch (IOException e) {

                // A failing available() ends the operation with error 5.
                throw new ObriLixException(5, "Cannot read from input stream.");
            }
        }
    }

    /**
     * Fills the static Base64 tables: first the 64-character alphabet in standard order, then the
     * decode table indexed by character code.
     */
    void initTables() {
        /* Compute encode table */
        int index = 0;
        base64Alphabet[index++] = 'A';
        base64Alphabet[index++] = 'B';
        base64Alphabet[index++] = 'C';
        base64Alphabet[index++] = 'D';
        base64Alphabet[index++] = 'E';
        base64Alphabet[index++] = 'F';
        base64Alphabet[index++] = 'G';
        base64Alphabet[index++] = 'H';
        base64Alphabet[index++] = 'I';
        base64Alphabet[index++] = 'J';
        base64Alphabet[index++] = 'K';
        base64Alphabet[index++] = 'L';
        base64Alphabet[index++] = 'M';
        base64Alphabet[index++] = 'N';
        base64Alphabet[index++] = 'O';
        base64Alphabet[index++] = 'P';
        base64Alphabet[index++] = 'Q';
        base64Alphabet[index++] = 'R';
        base64Alphabet[index++] = 'S';
        base64Alphabet[index++] = 'T';
        base64Alphabet[index++] = 'U';
        base64Alphabet[index++] = 'V';
        base64Alphabet[index++] = 'W';
        base64Alphabet[index++] = 'X';
        base64Alphabet[index++] = 'Y';
        base64Alphabet[index++] = 'Z';
        base64Alphabet[index++] = 'a';
        base64Alphabet[index++] = 'b';
        base64Alphabet[index++] = 'c';
        base64Alphabet[index++] = 'd';
        base64Alphabet[index++] = 'e';
        base64Alphabet[index++] = 'f';
        base64Alphabet[index++] = 'g';
        base64Alphabet[index++] = 'h';
        base64Alphabet[index++] = 'i';
        base64Alphabet[index++] = 'j';
        base64Alphabet[index++] = 'k';
        base64Alphabet[index++] = 'l';
        base64Alphabet[index++] = 'm';
        base64Alphabet[index++] = 'n';
        base64Alphabet[index++] = 'o';
        base64Alphabet[index++] = 'p';
        base64Alphabet[index++] = 'q';
        base64Alphabet[index++] = 'r';
        base64Alphabet[index++] = 's';
        base64Alphabet[index++] = 't';
        base64Alphabet[index++] = 'u';
        base64Alphabet[index++] = 'v';
        base64Alphabet[index++] = 'w';
        base64Alphabet[index++] = 'x';
        base64Alphabet[index++] = 'y';
        base64Alphabet[index++] = 'z';
        base64Alphabet[index++] = '0';
        base64Alphabet[index++] = '1';
        base64Alphabet[index++] = '2';
        base64Alphabet[index++] = '3';
        base64Alphabet[index++] = '4';
        base64Alphabet[index++] = '5';
        base64Alphabet[index++] = '6';
        base64Alphabet[index++] = '7';
        base64Alphabet[index++] = '8';
        base64Alphabet[index++] = '9';
        base64Alphabet[index++] = '+';
        base64Alphabet[index++] = '/';

        /* Compute decode table */
        index = 0;
        // Filled entry by entry from code 0 up to 127, one entry per slot of the 128-entry table;
        // the meaning of -1 and 99 is given where the table is declared.
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = 62;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = 63;
        base64DecodeTable[index++] = 52;
        base64DecodeTable[index++] = 53;
        base64DecodeTable[index++] = 54;
        base64DecodeTable[index++] = 55;
        base64DecodeTable[index++] = 56;
        base64DecodeTable[index++] = 57;
        base64DecodeTable[index++] = 58;
        base64DecodeTable[index++] = 59;
        base64DecodeTable[index++] = 60;
        base64DecodeTable[index++] = 61;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = 99;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = 0;
        base64DecodeTable[index++] = 1;
        base64DecodeTable[index++] = 2;
        base64DecodeTable[index++] = 3;
        base64DecodeTable[index++] = 4;
        base64DecodeTable[index++] = 5;
        base64DecodeTable[index++] = 6;
        base64DecodeTable[index++] = 7;
        base64DecodeTable[index++] = 8;
        base64DecodeTable[index++] = 9;
        base64DecodeTable[index++] = 10;
        base64DecodeTable[index++] = 11;
        base64DecodeTable[index++] = 12;
        base64DecodeTable[index++] = 13;
        base64DecodeTable[index++] = 14;
        base64DecodeTable[index++] = 15;
        base64DecodeTable[index++] = 16;
        base64DecodeTable[index++] = 17;
        base64DecodeTable[index++] = 18;
        base64DecodeTable[index++] = 19;
        base64DecodeTable[index++] = 20;
        base64DecodeTable[index++] = 21;
        base64DecodeTable[index++] = 22;
        base64DecodeTable[index++] = 23;
        base64DecodeTable[index++] = 24;
        base64DecodeTable[index++] = 25;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = 26;
        base64DecodeTable[index++] = 27;
        base64DecodeTable[index++] = 28;
        base64DecodeTable[index++] = 29;
        base64DecodeTable[index++] = 30;
        base64DecodeTable[index++] = 31;
        base64DecodeTable[index++] = 32;
        base64DecodeTable[index++] = 33;
        base64DecodeTable[index++] = 34;
        base64DecodeTable[index++] = 35;
        base64DecodeTable[index++] = 36;
        base64DecodeTable[index++] = 37;
        base64DecodeTable[index++] = 38;
        base64DecodeTable[index++] = 39;
        base64DecodeTable[index++] = 40;
        base64DecodeTable[index++] = 41;
        base64DecodeTable[index++] = 42;
        base64DecodeTable[index++] = 43;
        base64DecodeTable[index++] = 44;
        base64DecodeTable[index++] = 45;
        base64DecodeTable[index++] = 46;
        base64DecodeTable[index++] = 47;
        base64DecodeTable[index++] = 48;
        base64DecodeTable[index++] = 49;
        base64DecodeTable[index++] = 50;
        base64DecodeTable[index++] = 51;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
        base64DecodeTable[index++] = -1;
    }


    /**
     * Reads three bytes at a time and writes four alphabet characters per group, padding a final
     * group of one or two bytes with '='. For example, the single byte 'A' (0x41) gives indexes 16
     * and 16, written as "QQ==". Output ends without a line break unless the last line happened to
     * be full.
     */
    void encodeBase64() {
        try {
            byte[] block = new byte[3];
            int length = 0;
            int count = 0;

            while (true) {
                count = input.read(block);
                reportProgress();

                // End of stream returns without a trailing line break.
                if (count == -1) {
                    return;
                }

                // The masks after each shift undo sign extension of negative bytes; for 0xFF, the
                // shift by 2 masked with 0x3f gives 63.
                switch (count) {
                    case 3:
                        /* The first char encodes the first 6 bits of the first byte */
                        output.write(base64Alphabet[(block[0] >>> 2) & 0x3f]);
                        /*
                         * The second char encodes the remaining two bits from the first byte and the
                         * first 4 bits of the second byte
                         */
                        output.write(base64Alphabet[((block[0] << 4) & 0x30) + ((block[1] >>> 4) & 0x0f)]);
                        /*
                         * The third char encodes the remaining 4 bits from the second byte and the
                         * first 2 bits of the third byte
                         */
                        output.write(base64Alphabet[((block[1] << 2) & 0x3c) + ((block[2] >>> 6) & 0x03)]);
                        /*
                         * The fourth char encodes the remaining 6 bits from the third byte
                         */
                        output.write(base64Alphabet[block[2] & 0x3f]);
                        /*
                         * We've got 3 Bytes to encode into 4 chars. This corresponds to the basic
                         * algorithm. 3*8 = 4*6 = 24
                         */
                        break;

                    case 2:
                        output.write(base64Alphabet[(block[0] >>> 2) & 0x3f]);
                        output.write(base64Alphabet[((block[0] << 4) & 0x30) + ((block[1] >>> 4) & 0x0f)]);
                        output.write(base64Alphabet[(block[1] << 2) & 0x3c]);
                        output.write('=');
                        /*
                         * We got 2 bytes to encode (16 bits). We have to introduce one padding
                         * character
                         */
                        break;

                    case 1:
                        output.write(base64Alphabet[(block[0] >>> 2) & 0x3f]);
                        output.write(base64Alphabet[((block[0] << 4) & 0x30)]);
                        output.write('=');
                        output.write('=');
                        /*
                         * We got 1 byte to encode (8 bits). We have to introduce two padding
                         * characters
                         */
                        break;
                }

                /* We've added 4 characters */
                length += 4;

                // One check per group, since length always grows by exactly 4.
                if (length == lineLength) {

                    if (useCrlf) {
                        output.write(CryptoProvider.CR_BYTE);
                        output.write(CryptoProvider.LF_BYTE);
                    }

                    length = 0;
                }
            } /* End while */
        } catch (Throwable t) {

            throw sneakyThrow(t);
        }
    }

    /* Base64 alphabet and decode table.
     * Each place of the decode table that is reserved for a non-decodeable character contains -1,
     * the padding character '=' is marked with 99.
     */
    private static final char[] base64Alphabet = new char[64];
    /**
     * Indexed by character code; decodeBase64 checks the code is below decodeTableSize before
     * looking it up.
     */
    private static final byte[] base64DecodeTable = new byte[128];
    private static final int decodeTableSize = base64DecodeTable.length;
    /**
     * Set by setLineEndings and read only by encodeBase64.
     */
    private boolean useCrlf = true;


    /**
     * Collects four valid characters into block, skipping every byte outside the table or marked
     * -1 there, including any byte of 0x80 or above, which is negative as a Java byte. The group
     * then becomes one to three bytes. Input that ends partway through a group is dropped with
     * that group. Reads go through a 64 KB buffer so input.read is not called per byte; the local
     * bufferIndex hides the field of the same name.
     */
    void decodeBase64() {
        try {
            int blockIndex = 0;
            byte[] block = new byte[4];
            byte[] buffer = new byte[65536];
            /*
             * First put 4 valid characters into 4bytes-block. Only boundaries are also put into this
             * array.
             */

            int bufferIndex = 0;
            int bufferLen = 0;

            while (true) {
                while (blockIndex < 4) {
                    /* Refill buffer if end is reached */
                    if (bufferIndex >= bufferLen) {
                        bufferIndex = 0;
                        bufferLen = input.read(buffer);
                    }

                    // Called per character consumed, though available() only changes when the
                    // buffer is refilled.
                    reportProgress();

                    /* Avoid exception if End of Stream */
                    if (bufferLen <= 0) {
                        // End of stream, or a read of 0 bytes, ends decoding; a partly filled
                        // block is discarded.
                        return;
                    }

                    byte character = buffer[bufferIndex++];

                    if ((character >= 0) && (character < decodeTableSize) && (base64DecodeTable[character] >= 0)) {
                        /* Got valid character */
                        block[blockIndex++] = base64DecodeTable[character];

                    }
                }
                /* (Re-)reset blockIndex */
                blockIndex = 0;

                // 99 (0x63) marks '='. Two trailing pads leave one byte, one pad leaves two. For
                // example "QQ==" yields values 16, 16, 99 and 99, so only the first byte is
                // written: (16 << 2) | (16 >>> 4) = 65, the letter 'A'.
                switch (block[3] == 0x63 ? block[2] == 0x63 ? 1 /* End of data. This block encoded 1 byte. */
                        : 2 /* This block encoded 2 bytes. */
                        : 3 /* This block encoded 3 bytes. */
                ) {

                    case 3:
                        // The & 0xFF keeps only the low eight bits, since the left shifts carry
                        // bits above them.
                        output.write(((block[0] << 2) | (block[1] >>> 4)) & 0xFF);
                        output.write(((block[1] << 4) | (block[2] >>> 2)) & 0xFF);
                        output.write(((block[2] << 6) | (block[3])) & 0xFF);
                        break;

                    case 2:
                        output.write(((block[0] << 2) | (block[1] >>> 4)) & 0xFF);
                        output.write(((block[1] << 4) | (block[2] >>> 2)) & 0xFF);
                        break;

                    case 1:
                        output.write(((block[0] << 2) | (block[1] >>> 4)) & 0xFF);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable t) {

            throw sneakyThrow(t);
        }
    }

    /**
     * Indexed by character code minus 32 for codes 32 to 127; true means encodeUrl writes the byte
     * as it is, false means it is percent-encoded. The array is per instance, so setEncodeChar
     * changes only this encoder.
     */
    boolean[] urlSafe = new boolean[] { false, false, false, false, false, false, false, false, false, false, true,
            false, false, true, true, false, true, true, true, true, true, true, true, true, true, true, false, false,
            false, false, false, false, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false,
            false, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, false,
            false };

    /**
     * Codes outside 32 to 127 are ignored, since encodeUrl always escapes them.
     */
    void setEncodeChar(char ch, boolean value) {
        if (ch >= ' ' && ch < 128)
            urlSafe[ch - 32] = value;
    }

    /**
     * URL-encodes the input: characters not marked as safe are written as %XX.
     */
    void encodeUrl() {
        try {
            // uppercase picks "%E9" or "%e9" style escapes.
            char[] digits = uppercase ? hexUpperDigits : hexLowerDigits;

            byte[] buffer = new byte[4096];
            byte[] replacement = new byte[3];
            replacement[0] = '%';

            int reads = 0;

            while ((reads = (input.read(buffer, 0, buffer.length))) > 0) {
                for (int k = 0; k < reads; k++) {
                    byte bt = buffer[k];
                    // A byte of 0x80 or above is negative in Java, so it fails the first test and
                    // is always escaped; bytes below 32 are escaped too.
                    if (bt >= ' ' && bt < 128 && urlSafe[bt - ' ']) {
                        output.write(bt);
                    } else {
                        // The mask after the signed shift still gives the right high digit: byte
                        // 0xE9 (-23) shifted right by 4 is -2, masked to 14, so with uppercase set
                        // the escape is "%E9".
                        replacement[1] = (byte) digits[(bt >> 4) & 0x0F];
                        replacement[2] = (byte) digits[bt & 0x0F];
                        output.write(replacement, 0, 3);
                    }
                }
                // Progress is reported once per block of up to 4096 bytes.
                reportProgress();
            }

        } catch (Throwable t) {

            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the whole input into memory, then writes it back one character at a time: "%XX"
     * becomes the byte with that HEX value and '+' becomes a space, so "%41+b" gives "A b".
     * Latin-1 makes each input byte one char, so every other byte is written unchanged.
     */
    void decodeUrl() {
        try {
            ByteBuilder3 buffer = new ByteBuilder3();
            byte[] bytes = new byte[1000];

            for (int reads = 0; (reads = input.read(bytes)) != -1;) {
                reportProgress();
                buffer.append(bytes, 0, reads);
            }

            final String value = CodecUtil.toLatin1String(buffer.toByteArray());

            for (int i = 0; i < value.length(); i++) {
                int chVal = (int) value.charAt(i);
                if (chVal == '%') {

                    try {
                        // A '%' without two HEX characters after it, such as a trailing "%4" or
                        // "%zz", is written as '%' and the following characters are processed
                        // normally.
                        chVal = Integer.parseInt(value.substring(i + 1, (i + 1) + 2), 16);
                        i = i + 2;

                    } catch (Exception e) {
                        /* Don't process Exception in case of malformed string */
                    }

                } else if (chVal == '+') {
                    chVal = 0x20;
                } /* A plus-sign is a shortcut for space */
                output.write(chVal);
            }

        } catch (Throwable t) {

            throw sneakyThrow(t);
        }
    }

    /**
     * Gathers all input, reads it as text through CodecUtil.newString and writes it in the
     * ISO-2022-JP charset; the conversion works on the whole text at once, so nothing is written
     * until input ends.
     */
    void encodeIso2022() {
        try {
            ByteBuilder3 buffer = new ByteBuilder3();
            byte[] bytes = new byte[1000];

            for (int reads = 0; (reads = input.read(bytes)) != -1;) {
                reportProgress();
                buffer.append(bytes, 0, reads);
            }

            String value = CodecUtil.newString(buffer.toByteArray());
            output.write(CodecUtil.toBytes(value, "ISO-2022-JP"));

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The reverse of encodeIso2022: the collected bytes are read as ISO-2022-JP text and written
     * through CodecUtil.toBytes.
     */
    void decodeIso2022() {
        try {
            ByteBuilder3 buffer = new ByteBuilder3();
            byte[] bytes = new byte[1000];

            for (int reads = 0; (reads = input.read(bytes)) != -1;) {
                reportProgress();
                buffer.append(bytes, 0, reads);
            }

            final String value = CodecUtil.newString(buffer.toByteArray(), "ISO-2022-JP");
            output.write(CodecUtil.toBytes(value));

        } catch (Throwable t) {

            throw sneakyThrow(t);
        }
    }

    /**
     * Writes a "begin <mode> <name>" line, one line per read of up to 45 bytes, then the closing
     * "`" and "end" lines, each ended with CRLF. For example, the three bytes "Cat" become the
     * line "#0V%T": '#' is 3 + 0x20, and the 6-bit values 16, 54, 5 and 52 each gain 0x20.
     */
    void encodeUu() {
        try {
            /*
             * UU encoding uses the characters 0x20-0x60. All the numbers are + 0x20 (32) to avoid the use
             * of Control characters like 09 (TAB) for example
             */

            /*
             * At most 45 raw bytes are read per line, which encode to 60 characters.
             */

            output.write(CodecUtil.toBytes("begin " + fileMode + " " + fileName + "\r\n"));

            int reads = 0;

            // A read may return fewer than 45 bytes; the count returned is what goes into the
            // line's length character.
            while ((reads = input.read(inputBuffer, 0, LINE_LENGTH_UU)) != -1) {
                reportProgress();
                /* Pad the last block with zeros */
                inputBuffer[reads + 1] = 0;
                // Two zero bytes after the data pad a final group of one or two bytes; the 63-byte
                // inputBuffer leaves room beyond 45.
                inputBuffer[reads] = 0;
                /* Actual Character part for line */
                outputBuffer[0] = (byte) (reads + 0x20);
                inputPos = 0;
                outputLen = 1;

                /* Algorithm : 3 byte input blocks are encoded into 4 byte output blocks */
                while (inputPos < reads) {
                    // A 6-bit value of 0 is written as '`' instead of a space, and decodeUu maps
                    // '`' back to 0.
                    int temp = (inputBuffer[inputPos] & 0xff) >>> 0x02;
                    outputBuffer[outputLen++] = (byte) (temp == 0 ? '`' : temp + 0x20);
                    temp = ((inputBuffer[inputPos]) & 0x03) << 4 | (((inputBuffer[inputPos + 1]) & 0xff) >>> 0x04);
                    outputBuffer[outputLen++] = (byte) (temp == 0 ? '`' : temp + 0x20);
                    temp = ((inputBuffer[inputPos + 1]) & 0x0F) << 0x02 | (((inputBuffer[inputPos + 2]) & 0xff) >>> 0x06);
                    outputBuffer[outputLen++] = (byte) (temp == 0 ? '`' : temp + 0x20);
                    temp = (inputBuffer[inputPos + 2]) & 0x3F;
                    outputBuffer[outputLen++] = (byte) (temp == 0 ? '`' : temp + 0x20);
                    inputPos += 3;
                }
                // The longest line is 1 + 60 + 2 = 63 bytes, within the 100 bytes of outputBuffer.
                outputBuffer[outputLen++] = '\r';
                outputBuffer[outputLen++] = '\n';

                /* Write line */
                output.write(outputBuffer, 0, outputLen);
            }
            /* Last UU line has one character, followed by the end tag */
            output.write(CodecUtil.toBytes("`\r\nend\r\n"));
        } catch (Throwable t) {

            throw sneakyThrow(t);

        }
    }

    /**
     * Expects readUuHeader to have left the first data line at the start of inputBuffer. Each pass
     * decodes the line there, writes its bytes, drops the line and its line end, and refills the
     * freed tail of inputBuffer from input. A '`' length character ends decoding; so does an empty
     * read after a line shorter than the first, or a second empty read.
     */
    void decodeUu() {
        try {
            int lineSize = 0;
            // 32767 marks that no line length has been recorded yet.
            int firstLineSize = 32767;
            boolean lastLine = false;

            while (true) {
                while (inputBuffer[0] != '`') {
                    /* 0x20 was added to the char to create printable result */
                    lineSize = inputBuffer[0] - 0x20;

                    /* A line shorter than the first one is the last data line */
                    if (lineSize < firstLineSize) {
                        if (firstLineSize == 32767) {
                            firstLineSize = lineSize;

                        } else {
                            lastLine = true;
                        }
                    }

                    inputPos = 1;
                    outputLen = 0;
                    /*
                     * The 4 characters of a block are turned back into 3 bytes
                     */


                    while (outputLen < lineSize) {
                        // Each group of four characters gives three bytes, and '`' counts as 0
                        // like a space. With lineSize 3 and "0V%T", values 16, 54, 5 and 52 give
                        // 0x43, 0x61 and 0x74, "Cat"; the byte cast keeps the low eight bits, so
                        // (54 << 4) + 1 = 865 becomes 0x61.
                        byte bt = inputBuffer[inputPos++];
                        int byteOne, byteTwo, byteThree, byteFour;
                        byteOne = bt == '`' ? 0 : bt - 0x20;
                        bt = inputBuffer[inputPos++];
                        byteTwo = bt == '`' ? 0 : bt - 0x20;
                        outputBuffer[outputLen++] = (byte) ((byteOne << 2) + (byteTwo >>> 4));
                        bt = inputBuffer[inputPos++];
                        byteThree = (bt) == '`' ? 0 : (bt) - 0x20;
                        outputBuffer[outputLen++] = (byte) ((byteTwo << 4) + (byteThree >>> 2));
                        bt = inputBuffer[inputPos++];
                        byteFour = (bt) == '`' ? 0 : (bt) - 0x20;
                        outputBuffer[outputLen++] = (byte) ((byteThree << 6) + byteFour);
                    }


                    // The group loop can produce up to two bytes past lineSize, because it always
                    // decodes whole 4-character groups. Only lineSize bytes are written.
                    output.write(outputBuffer, 0, lineSize); /*
                     * Write only the interested portion of the outputBuffer
                     */

                    if (inputBuffer[inputPos] == '\n') {
                        inputPos++;

                    } else if (inputBuffer[inputPos] == '\r' && inputBuffer[inputPos + 1] == '\n') {
                        inputPos += 2;
                    }

                    // A line end of LF or CRLF has been skipped above. The unread rest moves to
                    // the front; when inputPos is 63 the whole buffer was used and nothing moves.
                    if (inputPos < 63) {
                        System.arraycopy(inputBuffer, inputPos, inputBuffer, 0, 63 - inputPos);
                    }
                    // The freed tail, inputPos bytes long, is refilled from input.
                    int reads = input.read(inputBuffer, 63 - inputPos, inputPos);
                    reportProgress();

                    /*
                     * Stop after the second time no more data could be read
                     */

                    if (reads <= 0) {
                        if (lastLine) {
                            return;
                        }
                        lastLine = true;
                    }
                }
                return;
            } /* End while */

        } catch (ArrayIndexOutOfBoundsException e) {

            // Reading past a buffer means the data does not fit the line format; for example, a
            // length character announcing 46 bytes makes the group loop read position 63 of the
            // 63-byte inputBuffer.
            throw new ObriLixException(1, "Protocol error.");

        } catch (Throwable t) {

            throw sneakyThrow(t);
        }
    }

    /**
     * Printable means space through '~' and tab, except '=' (0x3D), which is therefore always
     * written as "=3D".
     */
    private static boolean isQpPrintable(int ch) {
        return (ch >= ' ' && ch <= '<') || (ch >= '>' && ch <= '~') || ch == 9;
    }

    /**
     * Writes the actual line in the output stream
     */
    private void writeQpLine() throws IOException {
        // Ends the current line. A line over 76 characters is cut at an '=' found from position 73
        // on, so an escape such as "=3D" is not split, or else at position 75; the part after the
        // cut moves to the other buffer and a soft-break '=' goes at the cut. A shorter line is
        // written whole, with a trailing space or tab replaced by its escape. CRLF follows in both
        // cases and the two buffers swap roles.
        int outputIndex = 75;
        // bufferIndex now names the spare buffer, which becomes outputBuffer at the end.
        bufferIndex = 1 - bufferIndex;
        byte[] newOutputBuffer = buffers[bufferIndex];
        if (outputLen > 76) {
            /*
             * Try to find an '=' near the end of the already written line to end the line there
             */
            for (int i = 73; (i < (outputLen - 2)); i++) {
                if (outputBuffer[i] == '=') {
                    outputIndex = i;
                    break;
                }
            }
            // For example, 77 characters with an escape starting at position 74: 3 characters move
            // to the new buffer, leaving 74 plus the '=' before the CRLF.
            outputLen -= outputIndex;
            System.arraycopy(outputBuffer, outputIndex, newOutputBuffer, 0, outputLen);
            outputBuffer[outputIndex++] = '=';

        } else if (outputLen > 0) {
            outputIndex = outputLen;
            outputLen = 0;

            final byte lastByte = outputBuffer[outputIndex - 1];

            // A space or tab at a hard line end is escaped, a space becoming "=20" and a tab
            // "=09".
            if (lastByte == ' ' || lastByte == '\t') {
                outputBuffer[outputIndex - 1] = '=';
                outputBuffer[outputIndex++] = (byte) hexUpperDigits[(lastByte >> 4) & 0x0F];
                outputBuffer[outputIndex++] = (byte) hexUpperDigits[lastByte & 0x0F];
            }

        } else
            outputIndex = 0;

        /* And write the '=' and the writeEOL */
        outputBuffer[outputIndex++] = '\r';
        outputBuffer[outputIndex++] = '\n';
        /* This line will be output now */
        /* So OutputBuffer and NewOutputBuffer swap their functions */
        output.write(outputBuffer, 0, outputIndex);
        // The carried-over tail, outputLen bytes long, is already at the start of the new
        // outputBuffer.
        outputBuffer = newOutputBuffer;
    }


    /**
     * Reads one byte at a time, copies printable ones and escapes the rest as "=XX", and starts a
     * new output line at each CRLF in the input. A CR or LF that is not part of a CRLF pair is
     * escaped like any other control byte. Whenever the line passes 76 characters, writeQpLine
     * cuts it with a soft break.
     */
    void encodeQuotedPrintable() {
        try {
            int ch = 0;
            // '\n' here means no look-ahead byte is pending; any other value is the byte read
            // after a lone CR.
            int nextChar = '\n';

            outputLen = 0;

            ch = input.read();

            while (ch != -1) {
                /* The EOL between lines is CRLF, so a CR followed by LF ends the line */
                if (ch == '\r' && (nextChar = input.read()) == '\n') {
                    reportProgress();
                    /* Write the accumulated output line in StreamOut */
                    writeQpLine();
                    ch = input.read(); /* skip the 0D 0A and read the next char */
                    reportProgress();
                    continue;
                }

                // For example, the byte 0xE9 becomes "=E9".
                if (isQpPrintable(ch)) {
                    outputBuffer[outputLen++] = (byte) (ch);

                } else {
                    /* We have to encode the character */
                    outputBuffer[outputLen++] = (byte) ('=');
                    outputBuffer[outputLen++] = (byte) hexUpperDigits[(ch >> 4) & 0x0F];
                    outputBuffer[outputLen++] = (byte) hexUpperDigits[ch & 0x0F];
                }

                /* The line must not exceed 76 characters (excluding the CRLF) */
                if (outputLen > 76) {
                    writeQpLine();
                }

                if (nextChar == '\n') {
                    ch = input.read();
                } else
                    ch = nextChar; /* The char after a lone CR has already been read */


                reportProgress();
                // Clears the look-ahead so the next pass reads a fresh byte.
                nextChar = '\n';
            } /* end while */

            // The last line is written without CRLF and without the trailing-whitespace escape
            // that writeQpLine applies.
            if (outputLen > 0) {
                output.write(outputBuffer, 0, outputLen);
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);

        }
    }

    void decodeQuotedPrintable() {
        decodeQuotedPrintableLenient(false);
    }

    /**
     * Copies bytes other than '=' unchanged. After '=', two characters follow: CRLF is a soft line
     * break and is dropped, anything else is parsed as HEX, so "=3D" writes 0x3D. When lenient, an
     * invalid escape is written back as '=' and its two characters; otherwise it is error 1. A '='
     * as the very last byte is ignored.
     */
    void decodeQuotedPrintableLenient(boolean lenient) {

        try {
            int ch;
            byte[] bytes = new byte[2];

            while ((ch = input.read()) != -1) {
                reportProgress();

                if (ch != '=') {
                    output.write(ch);

                } else {
                    ch = 0;

                    if ((ch = input.read()) == -1) {
                        break;
                    }

                    reportProgress();

                    if (ch == '=') {
                        /* A second '=' must be followed by CRLF */
                        ch = input.read(bytes);
                        reportProgress();

                        // Fewer than two bytes from the read also count as a protocol error.
                        if (ch != bytes.length) {
                            throw new ObriLixException(1, "Protocol error.");
                        }

                        if (bytes[0] != '\r' || bytes[1] != '\n') {
                            throw new ObriLixException(1, "Protocol error.");
                        }

                        // The character after that CRLF becomes the first of the two escape
                        // characters.
                        if ((ch = input.read()) == -1) {
                            throw new ObriLixException(1, "Protocol error.");
                        }

                        reportProgress();
                    }

                    bytes[0] = (byte) ch;
                    if ((ch = input.read()) == -1) {
                        throw new ObriLixException(1, "Protocol error.");
                    }

                    bytes[1] = (byte) ch;
                    reportProgress();

                    if (bytes[0] == '\r' && bytes[1] == '\n') {
                        /* Soft line break */
                    } else {
                        try {
                            // The two characters go through Latin-1, so each byte becomes one
                            // digit character.
                            output.write(Integer.parseInt(CodecUtil.toLatin1String(bytes), 16));
                        } catch (NumberFormatException e) {
                            if (lenient) {
                                output.write(CodecUtil.toLatin1Bytes("="));
                                output.write(bytes);
                            } else {
                                throw new ObriLixException(1, "Protocol error.");
                            }
                        }
                    }
                }
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Hashes the whole input with the JDK MessageDigest of the given name and writes the raw
     * digest bytes, 16 for MD5 and 20 for SHA1, not HEX text. Any failure, including an unknown
     * algorithm, is wrapped in ObriLixException.
     */
    void computeDigest(String algorithm) {
        try {
            MessageDigest hashEngine = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[2048];
            int read = 0;

            while ((read = input.read(buffer)) != -1) {
                reportProgress();
                hashEngine.update(buffer, 0, read);
            }

            output.write(hashEngine.digest());

        } catch (Exception ex) {
            throw new ObriLixException(ex);
        }
    }

    /**
     * Selects capital HEX digits for encodeUrl, encodeHexStream and the yEnc CRC fields; the
     * quoted-printable encoder always uses capitals.
     */
    private boolean uppercase = false;

    public void setUppercase(boolean value) {
        uppercase = value;
    }

    private final static char[] hexLowerDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f' };

    private final static char[] hexUpperDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F' };

    /**
     * Encodes the stream using HEX-encoding.
     */
    private void encodeHexStream() {
        // destBuffer is twice the read size, so encodeHexInto never shortens a block; each byte
        // becomes two characters, for example 0xAB as "ab" or "AB".
        try {
            byte[] buffer = new byte[4096];
            byte[] destBuffer = new byte[buffer.length * 2];
            int destIndex = 0;
            int reads = 0;

            while ((reads = input.read(buffer, 0, buffer.length)) > 0) {
                reportProgress();
                int put = UrlEncoder2.encodeHexInto(buffer, 0, destBuffer, 0, reads, uppercase);
                output.write(destBuffer, 0, put);
            }

        } catch (Exception ex) {
            throw new ObriLixException(ex);
        }
    }

    /**
     * Encodes simple array of byte into array of HEX chars
     */
    public static byte[] encodeHex(byte[] value, boolean uppercase) {
        return encodeHex(value, 0, value.length, uppercase);
    }

    /**
     * Encodes simple array of byte into array of HEX chars
     */
    public static byte[] encodeHex(byte[] value, int index, int count, boolean uppercase) {
        // count is cut back to the bytes left after index; 10 bytes with index 8 and count 5
        // encodes 2 bytes into 4 characters.
        if ((index + count) > value.length) {
            count = value.length - index;
        }
        byte[] chars = new byte[count * 2];
        UrlEncoder2.encodeHexInto(value, index, chars, 0, count, uppercase);
        return chars;
    }

    /**
     * Hex-encodes count bytes of src into dest, limited to the space available in both arrays.
     * Returns the number of characters written.
     */
    public static int encodeHexInto(byte[] src, int startIndex, byte[] dest, int destIndex, int count,
                                    boolean uppercase) {

        // Both limits only shorten count: first to the source bytes left, then to half the free
        // room in dest. For example, with 3 bytes free in dest only one source byte is encoded and
        // 2 is returned.
        if ((startIndex + count) > src.length) {
            count = src.length - startIndex;
        }

        if ((destIndex + (count * 2)) > dest.length) {
            count = (dest.length - destIndex) / 2;
        }

        char[] digits = uppercase ? hexUpperDigits : hexLowerDigits;
        int end = startIndex + count;
        for (int i = startIndex; i < end; i++) {
            int ch;

            ch = (src[i] >> 4) & 0x0F;
            dest[destIndex++] = (byte) digits[ch];

            ch = (src[i] & 0x0F);
            dest[destIndex++] = (byte) digits[ch];
        }
        return count * 2;
    }

    private void decodeHexStream() {
        decodeHexStreams(input, output, this);
    }

    /**
     * Reads HEX text in blocks of up to 4096 characters and writes half as many bytes. Each block
     * read must hold an even number of characters, since decodeHexInto works on pairs. encoder is
     * null when called from decodeHex, which then skips progress.
     */
    public static void decodeHexStreams(InputStream input, OutputStream output, UrlEncoder2 encoder) {
        try {
            int reads = 0;
            byte[] buffer = new byte[4096];
            // Half of buffer, the most bytes one block can give.
            byte[] destBuffer = new byte[buffer.length / 2];
            while ((reads = input.read(buffer)) > 0) {
                if (reads % 2 != 0) {
                    throw new ObriLixException(1, "Invalid HEX-encoded data.");
                }
                if (encoder != null) {
                    encoder.reportProgress();
                }
                output.write(destBuffer, 0, decodeHexInto(buffer, 0, destBuffer, 0, reads));
            }
        } catch (Exception ex) {
            throw new ObriLixException(ex);
        }
    }

    /**
     * Turns each pair of characters into one byte without validating them: lowercase letters lose
     * 87, uppercase letters 55 and other characters 48, so "e9" gives 14 and 9, the byte 0xE9.
     * Returns the number of bytes written.
     */
    private static int decodeHexInto(byte[] src, int srcIndex, byte[] dest, int destIndex, int count) {
        int destCount = 0;
        int i = 0;
        while (i < count) {
            /* Letters above 'a' are shifted by 87, above 'A' by 55, digits by 48 */
            byte upper = src[srcIndex + i];
            dest[destIndex + destCount] = (byte) (((upper - (upper > 96 ? 87 : upper > 64 ? 55 : 48)) << 4) & 0xF0);

            byte lower = src[srcIndex + i + 1];
            dest[destIndex + destCount] |= (byte) ((lower - (lower > 96 ? 87 : lower > 64 ? 55 : 48)) & 0x0F);

            i += 2;
            destCount++;
        }
        return destCount;
    }

    /**
     * Decodes count HEX characters of bytes starting at index through decodeHexStreams with
     * in-memory streams; ByteArrayInputStream limits the range to the array's end, and an odd
     * count raises an ObriLixException. setHmacKey uses it for "0x" keys.
     */
    public static byte[] decodeHex(byte[] bytes, int index, int count) {

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            try (ByteArrayInputStream in = new ByteArrayInputStream(bytes, index, count)) {
                decodeHexStreams(in, out, null);
                return out.toByteArray();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Decodes the two characters at index into one byte; "7f" gives 0x7F.
     */
    public static byte decodeHexByte(byte[] bytes, int index) {
        byte[] ch = new byte[1];
        decodeHexInto(bytes, index, ch, 0, 2);
        return ch[0];
    }

    /**
     * Replaces XML entities (&lt; &gt; &apos; &quot; &amp; and numeric ones) with their characters.
     */
    private void decodeXmlEntities() {
        // Collects all input, then scans it once: text outside '&' and ';' is copied, and each
        // entity name between them is replaced by its character. An '&' with no ';' after it loses
        // the '&' but keeps the rest, so "a&b" becomes "ab". A malformed number such as "&#1x;"
        // ends the operation with a NumberFormatException.
        try {
            ByteBuilder3 buffer = new ByteBuilder3();
            byte[] bytes = new byte[1000];

            for (int reads = 0; (reads = input.read(bytes)) != -1;) {
                reportProgress();
                buffer.append(bytes, 0, reads);
            }

            // Read with the same charset as the result is written (and as encodeXmlEntities reads).
            String value = CodecUtil.newString(buffer.toByteArray());
            StringBuffer result = new StringBuffer();
            StringBuffer entity = new StringBuffer();
            boolean inEntity = false;

            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);

                if (inEntity) {
                    if (ch == ';') {
                        // The text between '&' and ';' is the entity name; named entities are
                        // compared ignoring case, so "&LT;" also gives '<'.
                        String name = entity.toString();

                        // Numeric entities are decimal, for example "&#233;", or hexadecimal, for
                        // example "&#xE9;". Unknown names are dropped without output.
                        if (name.startsWith("#x") || name.startsWith("#X")) {
                            result.append((char) Integer.parseInt(name.substring(2), 16));
                        } else if (name.startsWith("#")) {
                            result.append((char) Integer.parseInt(name.substring(1)));
                        } else if (name.equalsIgnoreCase("lt")) {
                            result.append('<');
                        } else if (name.equalsIgnoreCase("gt")) {
                            result.append('>');
                        } else if (name.equalsIgnoreCase("apos")) {
                            result.append('\'');
                        } else if (name.equalsIgnoreCase("quot")) {
                            result.append('"');
                        } else if (name.equalsIgnoreCase("amp")) {
                            result.append('&');
                        } else if (name.equalsIgnoreCase("gt")) {
                            result.append('>');
                        }

                        inEntity = false;
                        entity.setLength(0);

                    } else {
                        entity.append(ch);
                    }

                } else if (ch == '&') {
                    // The '&' itself is not kept; the characters after it collect in entity.
                    inEntity = true;

                } else {
                    result.append(ch);
                }
            }

            // Leftover text after an unclosed '&' is kept without the '&'.
            if (entity.length() > 0) {
                result.append(entity.toString());
            }

            output.write(CodecUtil.toBytes(result.toString()));

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Replaces XML special characters with entities and non-ASCII characters with numeric entities.
     */
    private void encodeXmlEntities() {
        // Collects all input, turns it into text with CodecUtil.newString and writes it back with
        // the five XML special characters replaced by named entities and every char above 127 by a
        // decimal entity. Java strings hold UTF-16, so a character outside the Basic Multilingual
        // Plane becomes two entities, one per surrogate: U+1F600 gives "&#55357;&#56832;".
        try {
            ByteBuilder3 buffer = new ByteBuilder3();
            byte[] bytes = new byte[1000];

            for (int reads = 0; (reads = input.read(bytes)) != -1;) {
                reportProgress();
                buffer.append(bytes, 0, reads);
            }

            String value = CodecUtil.newString(buffer.toByteArray());

            if (value == null) {
                return;
            }

            StringBuffer result = new StringBuffer(value.length());

            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);

                // Characters above 127 become decimal entities, for example 'é' becomes "&#233;".
                // Control characters other than tab, LF and CR pass through unchanged.
                if (ch > '\u007f') {
                    result.append("&#" + (int) ch + ";");

                } else if (ch < ' ' && (ch == '\t' || ch == '\n' || ch == '\r')) {
                    result.append(ch);

                } else {
                    switch (ch) {
                        case '"':
                            result.append("&quot;");
                            break;

                        case '&':
                            result.append("&amp;");
                            break;

                        case '\'':
                            result.append("&apos;");
                            break;

                        case '<':
                            result.append("&lt;");
                            break;

                        case '>':
                            result.append("&gt;");
                            break;

                        default:
                            result.append(ch);
                            break;
                    }
                }
            }

            output.write(CodecUtil.toBytes(result.toString()));

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Computes the HMAC of the input with the configured key and algorithm ("SHA1" or "MD5",
     * optionally followed by "-" and the number of bits to keep).
     */
    private void computeHmac() {
        // Splits hmacAlgorithm at '-' into a name and an optional bit count, builds the keyed
        // engine for SHA1 or MD5, lets it consume the rest of input, and writes the MAC, cut to
        // bit count / 8 bytes when that is smaller. "SHA1-96" writes the first 12 of 20 bytes,
        // while "MD5-256" still writes all 16. Every failure, including a non-numeric bit count,
        // becomes error 19.
        try {
            String[] parts = CodecUtil.split(hmacAlgorithm, "-", true);
            HashAlgorithm engine;

            if (CodecUtil.equalsIgnoreCaseString("SHA1", parts[0])) {
                engine = new Sha1Hash(hmacKey);

            } else {
                if (!CodecUtil.equalsIgnoreCaseString("MD5", parts[0])) {
                    throw new ObriLixException(19, "HMAC algorithm \"" + parts[0] + "\" is not supported.");
                }

                engine = new Md5Digest3(hmacKey);
            }

            // The engine reads the stream itself, so no progress beyond the initial 0% is reported
            // for HMAC.
            byte[] mac = engine.digestStream(input);
            int length = mac.length;

            if (parts.length > 1) {
                length = Math.min(length, Integer.parseInt(parts[1]) / 8);
            }

            output.write(mac, 0, length);

        } catch (Exception ex) {
            throw new ObriLixException(19, ObriLixException.messageOf(ex));
        }
    }

    // --------------------------- YENC ---------------------------

    private void decodeYencBody(byte[] bytes, int count, CRC32 pcrc, CRC32 crc) {
        // Decodes one body line: '=' escapes the next byte, which first loses 64, and every byte
        // then loses 42. output.write and CRC32.update use only the low eight bits, so negative
        // results wrap; "=@" gives 64 - 64 - 42 = -42, written as 0xD6. Each byte goes into the
        // part CRC and, when present, the whole-data CRC.
        for (int i = 0; i < count; i++) {
            int ch = bytes[i] == '=' ? bytes[++i] - 64 : bytes[i]; // 64 = 0x40

            try {
                ch = (ch - 42); // 42 = 0x2A
                output.write(ch);

                pcrc.update(ch);

                if (crc != null) {
                    crc.update(ch);
                }
            } catch (Exception ex) {
                throw new ObriLixException(ex);
            }
        }
    }

    /**
     * Writes the input as one yEnc part, or as several when partSize is positive and smaller than
     * the input size. Each part has a =ybegin header, a =ypart line with 1-based byte positions,
     * the body and a trailer with the part's pcrc32; only the last trailer carries crc32 over all
     * data. For example, 1000 bytes with partSize 400 give parts of 400, 400 and 200 bytes
     * covering 1-400, 401-800 and 801-1000. The single-part footer has no line break after it.
     */
    void encodeYenc() {
        try {
            // The size written in the headers comes from input.available(); writeYencBody reads
            // exactly that many bytes and fails if the stream ends sooner.
            long total = input.available();
            CRC32 pcrc;
            CRC32 crc = crcMode == 0 ? null : new CRC32();

            if (total <= partSize || partSize <= 0) {
                output.write(CodecUtil.toLatin1Bytes(buildYencHeader(0, yencLineLength, total, fileName) + "\r\n"));
                writeYencBody(total, null, crc);
                output.write(CodecUtil.toLatin1Bytes(buildYencFooter(total, crc)));

            } else {
                long read = 0;
                int index = 1;

                while (read < total) {
                    pcrc = new CRC32();

                    output.write(CodecUtil.toLatin1Bytes(buildYencHeader(index, yencLineLength, total, fileName) + "\r\n"));

                    // The last part takes whatever remains.
                    long remaining = read + partSize > total ? total - read : partSize;
                    output.write(CodecUtil.toLatin1Bytes(buildYencPartHeader(read, remaining) + "\r\n"));

                    writeYencBody(remaining, pcrc, crc);

                    output.write(CodecUtil.toLatin1Bytes(
                            buildYencPartFooter(index, remaining, pcrc, read + remaining == total ? crc : null)
                                    + "\r\n"));

                    read += remaining;
                    index++;
                }
            }

        } catch (Exception e) {
            throw new ObriLixException(e);
        }
    }

    /**
     * Compares as 32-bit ints: parseTrailerInt casts the HEX value, and CRC32.getValue(), a long
     * from 0 to 2^32 - 1, is cast the same way, so "ffffffff" and a CRC of 4294967295 both become
     * -1 and match.
     */
    private void verifyCrc(String line, String type, CRC32 result) {
        int crc = parseTrailerInt(line, type);

        if (crc != ((int) result.getValue())) {
            throw new ObriLixException(1, "Protocol error. Failed CRC32 verification.");
        }
    }

    /**
     * Any line not starting with prefix is error 1.
     */
    private void checkPrefix(String line, String prefix) {
        if (line.startsWith(prefix) == false) {
            throw new ObriLixException(1, "Protocol error. " + prefix + " not found.");
        }
    }

    /**
     * Finds type, such as " crc32=", in the line and parses the HEX text after it up to the next
     * space, else the next tab, else the line end; "=yend size=3 crc32=1a2b3c4d" gives 0x1A2B3C4D.
     * A missing key or unparsable value is error 1.
     */
    private int parseTrailerInt(String line, String type) {
        int value;
        int p = line.indexOf(type);

        if (p == -1) {
            throw new ObriLixException(1,
                    "Protocol error. Trailer line does not contain a " + type + " value.");
        }

        try {
            int q = line.indexOf(" ", (p + type.length()));

            if (q == -1) {
                q = line.indexOf("\t", (p + type.length()));
            }

            if (q == -1) {
                q = line.length();
            }

            value = (int) CodecUtil.parseHexLong(line.substring(p + type.length(), q));

        } catch (Exception ex) {
            throw new ObriLixException(1, "Protocol error. Trailer line contains a non valid " + type + " value.");
        }

        return value;
    }

    private String buildYencHeader(int part, int lineSize, long size, String fileName) {
        StringBuffer sb = new StringBuffer("=ybegin");
        if (part > 0) {
            sb.append(" part=" + part);
        }
        sb.append(" line=" + lineSize);
        sb.append(" size=" + size);

        if (fileName.length() > 0) {
            sb.append(" name=" + fileName);
        }
        return sb.toString();
    }

    /**
     * The crc32 field appears only when crc is non-null, that is when crcMode is not 0;
     * CodecUtil.longToString formats the value with the uppercase setting.
     */
    private String buildYencFooter(long length, CRC32 crc) {
        String footer;
        footer = "=yend size=" + length;

        if (crc != null) {
            footer += " crc32=" + CodecUtil.longToString(crc.getValue(), 4, uppercase);
        }
        return footer;
    }

    private String buildYencPartHeader(long read, long partLength) {
        // begin and end are 1-based and inclusive. Example: read 400 and partLength 400 give
        // "begin=401 end=800".
        return "=ypart begin=" + (read + 1) + " end=" + (read + partLength);
    }

    /**
     * pcrc32 is always written; crc32 only when a whole-data CRC is passed, which encodeYenc does
     * for the last part.
     */
    private String buildYencPartFooter(long part, long pSize, CRC32 pcrc, CRC32 crc) {
        String footer;
        footer = "=yend size=" + pSize + " part=" + part;
        footer += " pcrc32=" + CodecUtil.longToString(pcrc.getValue(), 4, uppercase);

        if (crc != null) {
            footer += " crc32=" + CodecUtil.longToString(crc.getValue(), 4, uppercase);
        }
        return footer;
    }

    /**
     * Reads exactly length bytes one at a time, updates the CRCs with the raw byte, adds 42 modulo
     * 256 and escapes the results 0, LF, CR and '=' as '=' followed by the value plus 64. Raw 0xD6
     * gives 0 and is written "=@"; raw 19 gives 61 and is written "=}". A line is flushed once it
     * reaches yencLineLength bytes.
     */
    private void writeYencBody(long length, CRC32 pcrc, CRC32 crc) {
        try {
            // One extra byte, because an escape written when the line holds yencLineLength - 1
            // bytes brings it to yencLineLength + 1.
            byte[] buffer = new byte[yencLineLength + 1];
            int lineLen = 0;

            for (; length > 0; length--) {
                int ch;

                ch = input.read();
                reportProgress();

                // Fewer bytes than announced ends encoding with an exception, which encodeYenc
                // wraps in ObriLixException.
                if (ch == -1) {
                    throw new Exception();
                }

                if (crc != null) {
                    crc.update(ch);
                }


                if (pcrc != null) {
                    pcrc.update(ch);
                }

                // The byte cast wraps the sum, so 0xD6 + 42 becomes 0 and sums from 128 on become
                // negative; only the low eight bits are written.
                ch = (byte) (ch + 42); // 42 = 0x2A

                if (ch == 0 || ch == 10 || ch == 13 || ch == 61) { // NUL, LF, CR and '=' are escaped
                    buffer[lineLen++] = '=';
                    buffer[lineLen++] = (byte) (ch + 64); // 64 = 0x40
                }

                else
                    buffer[lineLen++] = (byte) (ch);

                if (lineLen >= yencLineLength) {
                    output.write(buffer, 0, lineLen);
                    output.write(CryptoProvider.LINE_SEPARATOR_BYTES);
                    lineLen = 0;
                }
            }
            // A partly filled last line gets a line separator too.
            if (lineLen > 0) {

                output.write(buffer, 0, lineLen);
                output.write(CryptoProvider.LINE_SEPARATOR_BYTES);
            }

        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Splits the input into lines at CR or LF, ignoring empty ones, and runs a three-state reader:
     * state 1 expects =ybegin, state 2 expects =ypart, state 3 decodes body lines until =yend,
     * after which a next part may begin. The part CRC is checked at each multi-part trailer; the
     * whole-data crc32 is checked once at the end according to crcMode. The name from =ybegin only
     * updates fileName, since execute opened the output before this runs.
     */
    void decodeYenc() {
        /* pcrc covers the current part, crc the whole data */
        CRC32 crc;
        // pcrc covers the current part and is reset after each =yend. crc covers
        // all data and is null when crcMode is 0.
        CRC32 pcrc;
        int ch;
        int state = 1; /* Read begin */
        byte[] line = new byte[4096];
        int lineLen = 0;
        String str = null;
        String trailer = null;

        // pcrc starts fresh; crc is created only when crcMode is not 0.
        for (pcrc = new CRC32(), crc = crcMode == 0 ? null : new CRC32();;) {
            try {
                ch = input.read();
                reportProgress();

            } catch (IOException ex) {
                throw new ObriLixException(ex);
            }

            if (ch == -1) {
                break;
            }

            if (ch == '\r' || ch == '\n') {
                if (lineLen == 0) {
                    continue;
                }

                // Latin-1 keeps one char per byte, so positions found in str match positions in
                // line.
                str = CodecUtil.toLatin1String(line, 0, lineLen);

                switch (state) {
                    case 1: // read begin
                        checkPrefix(str, "=ybegin ");
                        ch = str.indexOf(" name=");
                        // The name runs from after " name=" to the end of the line, so it may
                        // contain spaces.
                        fileName = ch == -1 ? "" : str.substring(ch + 6);
                        // A part field means a =ypart line follows; otherwise body lines start at
                        // once.
                        state = str.indexOf(" part=") != -1 ? 2 : 3;
                        break;

                    case 2: // read part
                        checkPrefix(str, "=ypart ");
                        state = 3;
                        break;

                    case 3:
                        // A trailer ends the part: pcrc32 is verified only for multi-part
                        // trailers, and the trailer is kept for the final crc32 check.
                        if (str.startsWith("=yend ")) {
                            if (str.indexOf(" part=") != -1) {
                                verifyCrc(str, " pcrc32=", pcrc);
                            }

                            pcrc = new CRC32();
                            trailer = str;
                            state = 1;
                            break;
                        }

                        decodeYencBody(line, lineLen, pcrc, crc);
                        break;
                }
                lineLen = 0;
                continue;
            }
            line[lineLen++] = (byte) ch;
        }

        // Only the bytes after the last CR or LF remain in line here. A trailer that ended with a
        // line break (each multi-part trailer does) was kept in trailer.
        str = lineLen == 0 && trailer != null ? trailer : CodecUtil.toLatin1String(line, 0, lineLen);

        // crcMode 0 skips the check, 1 checks only if the final text has a crc32 field, and any
        // other value requires it. A single-part file from encodeYenc has no line break after its
        // footer, so the footer is the text left in line here.
        switch (crcMode) {
            case 0:
                return;

            case 1:
                try {
                    parseTrailerInt(str, " crc32=");

                } catch (Exception ex) {
                    return;
                }
                break;

            default:
                break;
        }

        verifyCrc(str, " crc32=", crc);
    }

    /**
     * Reports the progress of an operation.
     */
    public void notifyProgress(int percent) {
        // Public, so callers may report a percentage themselves; nothing happens without a
        // listener.
        if (listener != null) {
            listener.accept(percent);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it: the cast to T is unchecked and
     * erased, so the original exception object is thrown as is. The RuntimeException return type
     * only lets callers write "throw sneakyThrow(t)"; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
