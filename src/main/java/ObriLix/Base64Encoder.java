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

/** Base64Encoder is a class for decoding and encoding streams to or from various
  formats, including BASE64, UUEncode, quoted-printable, URL encoding, ISO-2022-JP,
  YEncode, hex and XML entities. It can also compute MD5, SHA1, and HMAC digests.
*/
public class Base64Encoder extends BaseMessage
{ // default hmac algorithm is SHA1
  private byte [] hmacKey = CryptoProvider.EMPTY_BYTES;
  private String hmacAlgorithm = "SHA1";
  /**
   * 0 when idle, otherwise the running operation code.
   */
  private int busyState = 0;

  InputStream input = null;
  OutputStream output = null;
  private int progressStep = 1, progressNext = 1, totalAvailable = 0;
  private boolean progressEnabled = true, overwriteAllowed = false;
  /**
   * Format selector: 0 UUEncode, 1 Base64, 2 quoted-printable, 3 URL, 4 ISO-2022-JP, 5 yEnc, 8
   * hex, 9 XML entities. These encode only: 6 MD5, 7 SHA1, 10 HMAC.
   */
  protected int format = 0;
  private String fileName = "", filePermissions = "755";
  private byte [] encodedData = CryptoProvider.EMPTY_BYTES, decodedData = CryptoProvider.EMPTY_BYTES;
  private String encodedFileName = "", decodedFileName = "";
  private InputStream pendingInput = null;
  private OutputStream pendingOutput = null;
  private boolean closeInput = false, closeOutput = false;
  private boolean fileCreated = false;
  /**
   * encodeBase64 adds 4 to its count per group and breaks only when the count equals lineLength
   * exactly. Only multiples of 4 ever produce line breaks: 76 gives 19 groups per line, while 75
   * never breaks.
   */
  private int lineLength = 76;
  private boolean trailingEnabled = false;
  private long size = 0;
  // Line buffers used by the UUEncode and quoted-printable codecs
  int bufferIndex = 0, linePosition = -1, lineCount = -1;
  /**
   * Two 100-byte line buffers that writeQpLine alternates between. currentBuffer always points
   * at one of them.
   */
  byte [][] lineBuffers = null;
  byte [] lineBuffer = null, currentBuffer = null;
  /**
   * 0 turns off multi-part yEnc output.
   */
  private long partSize = 0;
  /**
   * lineLimit is the yEnc line length. crcMode 0 skips CRC checks, 1 checks when present, 2
   * requires them. fileIndex is the index of the last rotated input file or rolling output
   * file.
   */
  private int lineLimit = 128, crcMode = 2, fileIndex = 0;
  private IntListener listener = null;

  /** Construct a new base64 encoder. If progressListener implements IntListener,
      it will receive progress notifications.
      @param progressListener progress listener, if any
      @param lock the synchronization object, passed on to the superclass */
  public Base64Encoder(Object progressListener, Object lock)
  {
    super(lock);
    if (progressListener instanceof IntListener) listener = (IntListener) progressListener;
    lineBuffers = new byte[2][];
    lineBuffers[0] = new byte[100];
    lineBuffers[1] = new byte[100];
    lineBuffer = new byte[63];
    currentBuffer = lineBuffers[bufferIndex];
    // The static tables are refilled with the same values by each instance.
    initTables();
  }

  protected String handleProperty(HeaderParameter pd)
  {
    // With no value, the current setting is returned as text. Otherwise the setting changes and ""
    // is returned.
    if (pd.nameEquals("MaxFileSize")) { if (pd.isNoValue()) return ""+getSize(); setSize(pd.getLongValue()); }
    else if (pd.nameEquals("HMACKey")) { if (pd.isNoValue()) return getHmacKey(); setHmacKey(pd.getValue()); }
    else if (pd.nameEquals("HMACAlgorithm")) { if (pd.isNoValue()) return getHmacAlgorithm(); setHmacAlgorithm(pd.getValue()); }
    else if (pd.nameEquals("Base64LineLength")) { if (pd.isNoValue()) return ""+getLineLength(); setLineLength(pd.getIntValue()); }
    else return super.handleProperty(pd);
    return "";
  }

  /** Encode the input data. */
  public void encode()
  { process(2);
  }

  /** Set the decoded data buffer. */
  public void setDecodedData(byte [] data) {
    byte [] data2 = CodecUtil.nullToEmpty(data);
    setDecodedData(data2, 0, data2.length);
  }

  /** Set the decoded data buffer. This method is used when the object functions on source data provided by the user. */
  public void setDecodedData(byte [] data, int offset, int length) { decodedData = CodecUtil.copyOfRange(data,offset,length); }

  /** Get the decoded data buffer. This method is used when the object functions on source data provided by the user. */
  public byte [] getDecodedData() { return decodedData; }

  /** Set the encoded data buffer. This method is used when the object functions on result data provided by the user. */
  public void setEncodedData(byte [] data) {
    byte [] data2 = CodecUtil.nullToEmpty(data);
    setEncodedData(data2, 0, data2.length);
  }

  /** Set the encoded data buffer. This method is used when the object functions on result data provided by the user. */
  public void setEncodedData(byte [] data, int offset, int length) { encodedData = CodecUtil.copyOfRange(data,offset,length); }

  /** Get the encoded data buffer. This method is used when the object functions on result data provided by the user. */
  public byte [] getEncodedData() { return encodedData; }

  /** Specify the Base64Encoder format */
  public void setFormat(int newFormat) { format = newFormat; }

  public int getLineLength() { return lineLength; }

  /** Specify the size of each output line */
  public void setLineLength(int newLength) { lineLength = newLength;  }

  /** Get the maximum file size passed to the rolling output file when encoding to a file. */
  public long getSize() { return size; }

  /** Set the maximum file size passed to the rolling output file when encoding to a file. */
  public void setSize(long newSize) { size = newSize; }

  /** Get the HMAC key value. If not is specified, then HMAC key is 0-byte long. */
  public String getHmacKey() { return CodecUtil.newString(hmacKey); }

  /** Set the HMAC key value to hmacKey. If not is specified, then HMAC key is 0-byte long. */
  public void setHmacKey(String key)
  { if ((key == null) || (key.length() == 0)) hmacKey = CryptoProvider.EMPTY_BYTES;
    else {
      // If the key is formatted as HEX, then decode it.
      hmacKey = CodecUtil.toBytes(key);
      // Only a "0x"/"0X" prefix followed by more characters is hex-decoded: "0x0a0b" becomes 2
      // bytes. An odd number of hex digits raises an AuthException. getHmacKey then returns the
      // raw bytes, not the "0x" form.
      if ((hmacKey.length > 2) && (hmacKey[0] == '0') && ((hmacKey[1] == 'x') || (hmacKey[1] == 'X'))) hmacKey = hexDecode(hmacKey,2,hmacKey.length-2);
    }
  }

  /** Get the HMAC algorithm.
      <p>Supported algorithms are:
      <ul><li>MD5
        <li>MD5-XXX (where xxx is the desired truncation)
        <li>SHA1
        <li>SHA1-XXX (where yyy is the desired truncation))
     </ul>*/
  public String getHmacAlgorithm() { return hmacAlgorithm; }

  /** Set the HMAC algorithm to hmacAlgorithm.
      <p>Supported algorithms are:
      <ul><li>MD5
        <li>MD5-XXX (where xxx is the desired truncation)
        <li>SHA1
        <li>SHA1-XXX (where yyy is the desired truncation))
     </ul>*/
  public void setHmacAlgorithm(String algorithm) { hmacAlgorithm = algorithm;  }

  // Moves length bytes from start to the front of lineBuffer and fills the rest from the input.
  private String readChunk(int start, int length)
  { try { System.arraycopy(lineBuffer,start,lineBuffer,0,length);
          int read = input.read(lineBuffer,length,63-length);
          if (read == -1) read = 0;
          // Latin-1 maps one byte to one char, so string indexes equal lineBuffer indexes.
          // readUuBegin relies on this when it passes positions back to readChunk. The result
          // holds length + read characters; a result of exactly length characters means nothing
          // new was read.
          return CodecUtil.toLatin1String(lineBuffer,0,length + read);
        } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  /** Parses a UUEncode stream searching for the begin clause, which also specifies
      the output file name. It stops reading after the begin line.
      @return the file name */
  String readUuBegin()
  {
    int pos;
    StringBuffer prefix = null;
    String value = readChunk(0,0);
    int state = 1;
    while (true)
    { switch (state)
      { case 1: { if ((pos = value.indexOf("begin ")) != -1)
                  { value = readChunk(pos+6,value.length()-(pos+6));
                    state = 2;
                    break;
                  }
                  // No begin found yet. Save the last 5 bytes and try again
                  value = readChunk(value.length() - 5,5);
                  // Five bytes are kept so a "begin " split across reads is still found. A result
                  // of exactly 5 characters means the input is exhausted.
                  if (value.length() == 5) throw new AuthException(1, "Protocol error.");
                  break;
                }
        case 2: { if ((pos = value.indexOf(" ")) != -1)
                  { filePermissions = value.substring(0,pos);
                    state = 3;
                    int len = value.length() - (pos+1);
                    prefix = new StringBuffer();
                    value = readChunk(pos+1,len);
                  }
                  else state = 1;
                  break;
                }
        case 3: { if ((pos = value.indexOf("\n")) != -1)
                  { readChunk(pos+1,value.length()-(pos+1));
                    // When an LF is the second half of a CRLF, the CR is dropped from the name.
                    if (value.indexOf("\r\n") + 1 == pos) pos--;
                    String name = prefix.toString() + value.substring(0,pos);
                    // Process multi-line name
                    if (fileName.endsWith(CryptoProvider.FILE_SEPARATOR)) fileName += name;
                    else fileName = name;
                    return fileName;
                  }
                  // No line end received yet. Save the last byte and try again
                  int len = value.length();
                  prefix.append(value.substring(0,len-1));
                  value = readChunk(len-1,1);
                  // One character is kept because it may be the CR of a CRLF split across reads.
                  // The earlier characters of the name go into prefix. A result of 1 character
                  // means end of input.
                  if (value.length() == 1) throw new AuthException(1, "Protocol error.");
                  break;
                }
      }
    }
  }

  private void openOutputFile(String outputFile)
  { File f = new File(outputFile);
    // An existing file raises error 8 unless overwriteAllowed is set. A failed open gives 4 if the
    // file exists and 3 if it does not.
    if (!overwriteAllowed && f.exists()) throw new AuthException(8, "File \"" + outputFile + "\" exists and Overwrite is set to false.");
    if (!f.exists() && f.getParentFile() != null) f.getParentFile().mkdirs();
    try { output = new FileOutputStream(outputFile); }
    catch (IOException e) { if (f.exists()) throw new AuthException(4, "Cannot open file \"" + outputFile + "\".");
                            else throw new AuthException(3, "Cannot create file \"" + outputFile + "\".");
                          }
  }

  // Checks that a file name taken from the encoded data resolves inside the working directory
  private static boolean isInsideWorkingDir(String name)
  { try { File base = new File(".").getCanonicalFile();
          File target = new File(base, name).getCanonicalFile();
          // Canonical paths resolve ".." and symbolic links, so "sub/../../x" is rejected. The
          // equals test also rejects names that resolve to the directory itself, such as "." or
          // "a/..".
          return !new File(name).isAbsolute() && target.toPath().startsWith(base.toPath()) && !target.equals(base);
        } catch (IOException e) { return false; }
  }

  private void openPartFile(String path) throws IOException
  { output = new RollingFileOutputStream(path,size,overwriteAllowed);
  }

  /** Close any running streams */
  private void closeStreams()
  { try { if (closeInput && (input != null)) input.close(); } catch (IOException e) { }
    // Stream fields are cleared even when they are left open, so nothing from this run is reused.
    try { if (closeOutput && (output != null)) output.close(); } catch (IOException e) { }
    input = null;  output = null;
  }

  public void process(int operation) { runCodec(operation); }

  /** Encode/decode using the specified operation (1 decodes, 2 encodes) */
  private void runCodec(int operation)
  { // Allow only one kind of operation at a time
    // Only the busy check takes syncLock. busyState returns to 0 in the finally block, even on
    // failure.
    synchronized (syncLock)
    { if (busyState != 0) throw new AuthException(9, "Control is busy."); busyState = operation; }
    if (progressStep != 0) notifyListener(0);
    progressNext = 1;
    try
    { // Assign the appropriate input and output stream, if not already set before by processing
      // Streams set beforehand are used as given and are never closed here. Only streams opened in
      // this method set closeInput or closeOutput.
      input = pendingInput;
      output = pendingOutput;
      closeOutput = false;
      closeInput = false;
      switch (operation)
      { case 1: // decode
          if (input == null)
          { if (encodedFileName.length() > 0) input = new RotatingFileInputStream(encodedFileName);
            else input = new ByteArrayInputStream(encodedData);
            closeInput = true;
          }
          // The begin line is consumed even when decodedFileName is set. A file name taken from the
          // data is opened only after isInsideWorkingDir accepts it.
          if (output == null) { if (format == 0) fileName = readUuBegin(); // Retrieve the file name from input
                                if (decodedFileName.length() > 0)
                                { openOutputFile(decodedFileName);
                                  fileCreated = true;
                                }
                                else if ((format == 0) && (fileName.length() > 0))
                                { if (!isInsideWorkingDir(fileName)) throw new AuthException(3, "Cannot create file \"" + fileName + "\".");
                                  openOutputFile(fileName);
                                  fileCreated = true;
                                }
                                else output = new ByteArrayOutputStream();
                                closeOutput = true;
                              }
          // If available() fails, totalAvailable is 0, which turns off percentage events.
          if (progressStep != 0) { try { totalAvailable = input.available(); }
                                   catch (Exception e) { onError(20, "The specified stream does not support Available()."); totalAvailable = 0; }
                                 }
          switch (format)
          { case 1: decodeBase64(); break;
            case 2: decodeQuotedPrintable(); break;
            case 0: decodeUuencode(); break;
            case 5: decodeYenc(); break;
            case 8: decodeHex(); break;
            
            case 9: decodeXmlEntities(); break;
            
            case 3: decodeUrl(); break;
            
            case 4: decodeIso2022Jp(); break;
            default: throw new AuthException(19, "The current format does not support decoding.");
          }
          // fileIndex gets the index of the last rotated input file or rolling output file.
          if (input instanceof RotatingFileInputStream) fileIndex = ((RotatingFileInputStream) input).getRotationIndex();
          if (output instanceof ByteArrayOutputStream) decodedData = ((ByteArrayOutputStream) output).toByteArray();
          break;

        case 2: // encode
          // Encoding reads the file named by decodedFileName when that file exists, and writes
          // rolling part files named from encodedFileName.
          if (input == null)
          { if (new File(decodedFileName).exists())
              try { input = new FileInputStream(decodedFileName); } catch (FileNotFoundException e) { throw new AuthException(4, "Cannot open file \"" + decodedFileName + "\"."); }
            else input = new ByteArrayInputStream(decodedData);
            closeInput = true;
          }
          if (output == null)
          { if (encodedFileName.length() > 0)
            { fileIndex = 0;
              openPartFile(encodedFileName);
              fileCreated = true;
            }
            else output = new ByteArrayOutputStream();
            closeOutput = true;
          }
          if (progressStep != 0) { try { totalAvailable = input.available(); }
                                   catch (Exception e) { onError(20, "The specified stream does not support Available()."); totalAvailable = 0; }
                                 }
          switch  (format)
          { case 1: encodeBase64(); break;
            case 2: encodeQuotedPrintable(); break;
            case 0:
                                // Output to rolling files falls back to encodedFileName as the
                                // UUEncode name. In-memory output needs fileName to be set.
                                if (fileCreated && (fileName.length() == 0))fileName = encodedFileName;
                                else if (!fileCreated && (fileName.length() == 0)) throw new AuthException(7, "No FileName is provided.");
                                encodeUuencode(); break;
            case 5: encodeYenc(); break;
            case 8: encodeHex(); break;
            
            case 9: encodeXmlEntities(); break;
            
            case 3: encodeUrl(); break;
            
            case 4: encodeIso2022Jp(); break;
            
            case 6: computeDigest("MD5"); break;
            case 7: computeDigest("SHA1"); break;
            
            case 10: hmacDigest(); break;
           
          }
          if (output instanceof RollingFileOutputStream) fileIndex = ((RollingFileOutputStream) output).getFileIndex();
          if (output instanceof ByteArrayOutputStream) encodedData = ((ByteArrayOutputStream) output).toByteArray();
          break;
      }
    }
    catch (IOException e) { throw new AuthException(e); }
    finally { closeStreams(); busyState = 0; fileCreated = false; }
  }

  // Notifies the listener each time another progressStep percent of the input has been read.
  private void reportProgress()
  { if ((progressStep != 0) && (totalAvailable != 0) && progressEnabled) { try
    { int progress = (totalAvailable - input.available()) * 100 / totalAvailable;
      while (progress >= progressStep * progressNext)
      { // Generate a new event each time the fraction of read data increases of progressStep %
        notifyListener(progressStep * progressNext);
        progressNext++;
      }
    } catch (IOException e) { throw new AuthException(5, "Cannot read from input stream."); }
  } }

  // ------------- Base64 specific tables and methods ---------------
  static private final char [] encodeTable = new char[64];
  static private final byte [] decodeTable = new byte[128];
  static private final int decodeTableLength = decodeTable.length;

  void initTables()
  { int i = 0;
    encodeTable[i++] = 'A'; encodeTable[i++] = 'B'; encodeTable[i++] = 'C'; encodeTable[i++] = 'D'; encodeTable[i++] = 'E';
    encodeTable[i++] = 'F'; encodeTable[i++] = 'G'; encodeTable[i++] = 'H'; encodeTable[i++] = 'I'; encodeTable[i++] = 'J';
    encodeTable[i++] = 'K'; encodeTable[i++] = 'L'; encodeTable[i++] = 'M'; encodeTable[i++] = 'N'; encodeTable[i++] = 'O';
    encodeTable[i++] = 'P'; encodeTable[i++] = 'Q'; encodeTable[i++] = 'R'; encodeTable[i++] = 'S'; encodeTable[i++] = 'T';
    encodeTable[i++] = 'U'; encodeTable[i++] = 'V'; encodeTable[i++] = 'W'; encodeTable[i++] = 'X'; encodeTable[i++] = 'Y';
    encodeTable[i++] = 'Z'; encodeTable[i++] = 'a'; encodeTable[i++] = 'b'; encodeTable[i++] = 'c'; encodeTable[i++] = 'd';
    encodeTable[i++] = 'e'; encodeTable[i++] = 'f'; encodeTable[i++] = 'g'; encodeTable[i++] = 'h'; encodeTable[i++] = 'i';
    encodeTable[i++] = 'j'; encodeTable[i++] = 'k'; encodeTable[i++] = 'l'; encodeTable[i++] = 'm'; encodeTable[i++] = 'n';
    encodeTable[i++] = 'o'; encodeTable[i++] = 'p'; encodeTable[i++] = 'q'; encodeTable[i++] = 'r'; encodeTable[i++] = 's';
    encodeTable[i++] = 't'; encodeTable[i++] = 'u'; encodeTable[i++] = 'v'; encodeTable[i++] = 'w'; encodeTable[i++] = 'x';
    encodeTable[i++] = 'y'; encodeTable[i++] = 'z'; encodeTable[i++] = '0'; encodeTable[i++] = '1'; encodeTable[i++] = '2';
    encodeTable[i++] = '3'; encodeTable[i++] = '4'; encodeTable[i++] = '5'; encodeTable[i++] = '6'; encodeTable[i++] = '7';
    encodeTable[i++] = '8'; encodeTable[i++] = '9'; encodeTable[i++] = '+'; encodeTable[i++] = '/';

    i=0;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = 62;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = 63;
    decodeTable[i++] = 52; decodeTable[i++] = 53; decodeTable[i++] = 54; decodeTable[i++] = 55;
    decodeTable[i++] = 56; decodeTable[i++] = 57; decodeTable[i++] = 58; decodeTable[i++] = 59;
    decodeTable[i++] = 60; decodeTable[i++] = 61; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = 99; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = 0;  decodeTable[i++] = 1;  decodeTable[i++] = 2;
    decodeTable[i++] = 3;  decodeTable[i++] = 4;  decodeTable[i++] = 5;  decodeTable[i++] = 6;
    decodeTable[i++] = 7;  decodeTable[i++] = 8;  decodeTable[i++] = 9;  decodeTable[i++] = 10;
    decodeTable[i++] = 11; decodeTable[i++] = 12; decodeTable[i++] = 13; decodeTable[i++] = 14;
    decodeTable[i++] = 15; decodeTable[i++] = 16; decodeTable[i++] = 17; decodeTable[i++] = 18;
    decodeTable[i++] = 19; decodeTable[i++] = 20; decodeTable[i++] = 21; decodeTable[i++] = 22;
    decodeTable[i++] = 23; decodeTable[i++] = 24; decodeTable[i++] = 25; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = 26; decodeTable[i++] = 27; decodeTable[i++] = 28;
    decodeTable[i++] = 29; decodeTable[i++] = 30; decodeTable[i++] = 31; decodeTable[i++] = 32;
    decodeTable[i++] = 33; decodeTable[i++] = 34; decodeTable[i++] = 35; decodeTable[i++] = 36;
    decodeTable[i++] = 37; decodeTable[i++] = 38; decodeTable[i++] = 39; decodeTable[i++] = 40;
    decodeTable[i++] = 41; decodeTable[i++] = 42; decodeTable[i++] = 43; decodeTable[i++] = 44;
    decodeTable[i++] = 45; decodeTable[i++] = 46; decodeTable[i++] = 47; decodeTable[i++] = 48;
    decodeTable[i++] = 49; decodeTable[i++] = 50; decodeTable[i++] = 51; decodeTable[i++] = -1;
    decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1; decodeTable[i++] = -1;
  }

 /**
  * Only encodeBase64 uses this; false drops the CRLF between lines.
  */
 private boolean lineEndings = true;

 public void setLineEndings(boolean value) {
   lineEndings = value;
 }

  void encodeBase64()
  { try
    { byte [] buffer = new byte[3];
      int read, count = 0;
      while (true)
      { read = input.read(buffer);
        reportProgress();
        if (read == -1) return;
        // Each read of up to 3 bytes becomes one 4-character group, padded with '=' when 1 or 2
        // bytes were read.
        switch (read)
        { case 1: // Only one byte left
                  output.write(encodeTable[(buffer[0] >>> 2) & 0x3f]);
                  output.write(encodeTable[(buffer[0] << 4) & 0x30]);
                  output.write('=');
                  output.write('=');
                  break;
          case 2: // Only two bytes left
                  output.write(encodeTable[(buffer[0] >>> 2) & 0x3f]);
                  output.write(encodeTable[((buffer[0] << 4) & 0x30) + ((buffer[1] >>> 4) & 0xf)]);
                  output.write(encodeTable[(buffer[1] << 2) & 0x3c]);
                  output.write('=');
                  break;
          case 3: // Buffer is full
                  output.write(encodeTable[(buffer[0] >>> 2) & 0x3f]);
                  output.write(encodeTable[((buffer[0] << 4) & 0x30) + ((buffer[1] >>> 4) & 0xf)]);
                  output.write(encodeTable[((buffer[1] << 2) & 0x3c) + ((buffer[2] >>> 6) & 3)]);
                  output.write(encodeTable[buffer[2] & 0x3f]);
                  break;
        }
        count += 4;
        if (count == lineLength)
        { if (lineEndings) {
          	output.write(CryptoProvider.CR_BYTE);
            output.write(CryptoProvider.LF_BYTE);
          }
          count = 0;
        }
      }
    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  void decodeBase64()
  { try
    { int count = 0;
      byte current = 0;
      byte [] buffer = new byte[4];
      byte b[] = new byte[65536];
      int len = 0, pos = 0;
      while (true)
      { while (count < 4)
        { if (pos >= len) { pos = 0; len = input.read(b); }
          reportProgress();
          // If input ends partway through a group, the incomplete group is discarded.
          if (len <= 0) return;
          current = b[pos++];
          // Table entries of -1, which include CR, LF and space, are skipped so line breaks in the
          // input are ignored.
          if (current < 0 || (current >= decodeTableLength) || (decodeTable[current] < 0)) continue;
          buffer[count++] = decodeTable[current];
        }
        // 99 marks the '=' padding
        switch (buffer[3] != 99 ? 3 : buffer[2] != 99 ? 2 : 1)
        { case 3: output.write(((buffer[0] << 2) | (buffer[1] >>> 4)) & 0xff);
                  output.write(((buffer[1] << 4) | (buffer[2] >>> 2)) & 0xff);
                  output.write(((buffer[2] << 6) | buffer[3]) & 0xff);
                  break;
          case 2: output.write(((buffer[0] << 2) | (buffer[1] >>> 4)) & 0xff);
                  output.write(((buffer[1] << 4) | (buffer[2] >>> 2)) & 0xff);
                  break;
          case 1: output.write(((buffer[0] << 2) | (buffer[1] >>> 4)) & 0xff);
        }
        count = 0;
      }
    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  private static final char [] lowerHexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  private static final char [] upperHexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  // Characters 32..127 that are written unescaped when URL encoding
  boolean [] urlSafeChars = {
	      false, false, false, false, false, false, false, false, false, false, true, false, false, true, true, false,
	      true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false,
	      true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
	      true, true, true, true, true, true, true, true, true, true, true, false, false, false, false, true,
	      false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
	      true, true, true, true, true, true, true, true, true, true, true, false, false, false, false, false
	      };

  void encodeUrl() { try {

    char [] hexDigits = uppercaseHex ? upperHexDigits : lowerHexDigits;
    byte [] chunk = new byte[4096], block = new byte[3];
    block[0] = '%';
    int numRead;
    while ((numRead = input.read(chunk,0, chunk.length)) > 0) {
      for (int i=0; i<numRead; i++) {
        byte c = chunk[i];
        int idx = c-32;
        // Bytes 0x80 and up are negative as a byte, so the c<32 test catches them before
        // urlSafeChars is indexed. idx therefore stays in 0..95.
        if ((c<32) || (c>=128) || !urlSafeChars[idx]) {
          // For example, a space becomes "%20", and 0xE9 becomes "%e9" or "%E9" depending on
          // uppercaseHex.
          block[1] = (byte) hexDigits[(c >> 4) & 0xf];
          block[2] = (byte) hexDigits[c & 0xf];
          output.write(block,0,3);
        }
        else output.write(c);
      }
      reportProgress();
    }

  } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  void decodeUrl()
  { try
    { ByteBuilder2 bb = new ByteBuilder2();
      byte [] chunk = new byte[1000];
      int numRead;
      while ((numRead = input.read(chunk)) != -1)
      { reportProgress();
        bb.append(chunk,0,numRead);
      }
      byte [] buffer = bb.toByteArray();
      String line = CodecUtil.toLatin1String(buffer);
      for (int i=0; i<line.length(); i++)
      { char curr = line.charAt(i);
        int b = curr;
        // A '%' without two hex digits after it, including at the end of the input, is written
        // as-is. The characters after it are then processed normally.
        if (curr == '%') try { b = Integer.parseInt(line.substring(i+1,i+3),16); i += 2; } catch (Exception e) { }
          else if (curr == '+') b = ' ';
        // Latin-1 decoding means each char is the original byte value, so write(int) restores it.
        output.write(b);
      }
    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  void encodeIso2022Jp()
  { try
    { ByteBuilder2 bb = new ByteBuilder2();
      byte [] chunk = new byte[1000];
      int numRead;
      while ((numRead = input.read(chunk)) != -1)
      { reportProgress();
        bb.append(chunk,0,numRead);
      }
      byte [] buffer = bb.toByteArray();
      // The whole input is buffered in memory first. The same holds for decodeUrl and the XML
      // codecs.
      buffer = CodecUtil.toBytes(CodecUtil.newString(buffer),"ISO-2022-JP");
      output.write(buffer);
    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  void decodeIso2022Jp()
  { try
    { ByteBuilder2 bb = new ByteBuilder2();
      byte [] chunk = new byte[1000];
      int numRead;
      while ((numRead = input.read(chunk)) != -1)
      { reportProgress();
        bb.append(chunk,0,numRead);
      }
      byte [] buffer = bb.toByteArray();
      buffer = CodecUtil.toBytes(CodecUtil.newString(buffer,"ISO-2022-JP"));
      output.write(buffer);
    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  /**
   * The header uses filePermissions, which is "755" unless a decoded begin line changed it, and
   * fileName. "`" then "end" closes the stream.
   */
  void encodeUuencode()
  { try
    { output.write(CodecUtil.toBytes(("begin " + filePermissions + " " + fileName + "\r\n")));
      int numRead;
      while ((numRead = input.read(lineBuffer,0,45)) != -1)
      { reportProgress();
        // Two zero bytes let the last group read past numRead. lineBuffer is 63 bytes, so 45 + 2
        // fits.
        lineBuffer[numRead] = 0;
        lineBuffer[numRead+1] = 0;
        currentBuffer[0] = (byte) (numRead + 32);
        for (linePosition=0,lineCount=1; linePosition<numRead; )
        { int x = ((int) lineBuffer[linePosition] & 0xff) >>> 2; currentBuffer[lineCount++] = (byte) (x == 0 ? 96 : x + 32);
          x = ((lineBuffer[linePosition]   & 3) << 4) | (((int) lineBuffer[linePosition+1] & 0xff) >>> 4); currentBuffer[lineCount++] = (byte) (x == 0 ? 96 : x + 32);
          x = ((lineBuffer[linePosition+1] & 0xf) << 2) | (((int) lineBuffer[linePosition+2] & 0xff) >>> 6); currentBuffer[lineCount++] = (byte) (x == 0 ? 96 : x + 32);
          x = lineBuffer[linePosition+2] & 0x3f; currentBuffer[lineCount++] = (byte) (x == 0 ? 96 : x + 32);
          linePosition += 3;
        }
        currentBuffer[lineCount++] = 13; currentBuffer[lineCount++] = 10;
        output.write(currentBuffer,0,lineCount);
      }
      output.write(CodecUtil.toBytes("`\r\nend\r\n"));
    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  void decodeUuencode()
  { try
    { int firstLineSize = 32767; // Sentinel until the first line size is known
      boolean foundBadLine = false;
      while (true)
      { try
        { int lineSize, s1, s2, s3;
          // A '`' length character is the zero-length line written before "end"; decoding stops
          // there.
          if (lineBuffer[0] == '`') return;
          // For example, 'M' (77) gives 45 bytes, the size of a full line from encodeUuencode.
          lineSize = lineBuffer[0] - 32;
          if (lineSize < firstLineSize)
          { if (firstLineSize == 32767) firstLineSize = lineSize; else foundBadLine = true;
          }
          linePosition = 1; lineCount = 0;
          while (lineCount < lineSize) { int x; s1 = lineBuffer[linePosition++]; x = (s1 == '`' ? 0 : s1 - 32);
                                         // Four characters give three bytes; '`' stands for 0.
                                         // Only lineSize bytes are written, so the padding bytes
                                         // of the last group are dropped.
                                         s2 = lineBuffer[linePosition++]; int x2 = (s2 == '`' ? 0 : s2 - 32); currentBuffer[lineCount++] = (byte) ((x << 2) + (x2 >>> 4));
                                         s3 = lineBuffer[linePosition++]; int x3 = (s3 == '`' ? 0 : s3 - 32); currentBuffer[lineCount++] = (byte) ((x2 << 4) + (x3 >>> 2));
                                         int s4 = lineBuffer[linePosition++]; int x4 = (s4 == '`' ? 0 : s4 - 32); currentBuffer[lineCount++] = (byte) ((x3 << 6) + x4);
                                       }
          output.write(currentBuffer,0,lineSize);
          if (lineBuffer[linePosition] == 10) linePosition++;
          else if ((lineBuffer[linePosition] == 13) && (lineBuffer[linePosition+1] == 10)) linePosition += 2;
          // Compact the buffer
          if (linePosition < lineBuffer.length) System.arraycopy(lineBuffer,linePosition,lineBuffer,0,lineBuffer.length-linePosition);
          // The remaining bytes were shifted to the front. Exactly linePosition bytes are read
          // into the freed tail, refilling lineBuffer to 63.
          int numRead = input.read(lineBuffer,lineBuffer.length-linePosition,linePosition);
          reportProgress();
          if (numRead <= 0) { if (foundBadLine) return; foundBadLine = true; }
        }
        catch (ArrayIndexOutOfBoundsException e) { throw new AuthException(1, "Protocol error."); }
      }
    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  // QP functions
  void encodeQuotedPrintable()
  { try
    { int currentByte, nextByte;
      lineCount = 0;
      // nextByte 10 means nothing is pending. After a CR that is not followed by LF, the byte that
      // was read is kept and processed as the next currentByte.
      nextByte = 10;
      for (currentByte=input.read(); currentByte != -1; )
      { if ((currentByte == 13) && (nextByte=input.read()) == 10)
        {
              // A CRLF in the input is a hard line break. A flush happens even on an empty line,
              // which keeps blank lines as a bare CRLF.
              reportProgress();
          writeQpLine();
          currentByte = input.read();
              reportProgress();
          nextByte = 10;
          continue;
        }
        if (isSafeChar(currentByte))
             currentBuffer[lineCount++] = (byte) currentByte;
        else { currentBuffer[lineCount++] = '=';
               currentBuffer[lineCount++] = (byte) upperHexDigits[(currentByte >> 4) & 0xf];
               currentBuffer[lineCount++] = (byte) upperHexDigits[currentByte & 0xf];
             }
        // lineCount can reach at most 79 (76 plus one "=XX"). writeQpLine then splits the line
        // with a soft break.
        if ((lineCount > 76)) writeQpLine();
        currentByte = nextByte == 10 ? input.read() : nextByte;
        reportProgress();
        nextByte = 10;
      }

      if (lineCount > 0) {
        output.write(currentBuffer, 0, lineCount);
      }

    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  void decodeQuotedPrintable() { decodeQuotedPrintableLenient(false); }
  /** Decode quoted-printable
   * @param lenient use lenient rather than strict decoding
   */
  void decodeQuotedPrintableLenient(boolean lenient)
  { try
    {
    byte[] last = new byte[2];
    int chr, chr2;
    while ((chr = input.read()) !=  -1)
    { reportProgress();
      if (chr != '=')
      {
      output.write(chr);
        continue;
      }
      // An '=' as the last byte of the input produces no output.
      if ((chr2 = input.read()) == -1) break;
      reportProgress();
      // After "==", a CRLF and one more byte must follow, and that byte becomes the first
      // character of the pair.
      if (chr2 == '=') {
        chr2 = input.read(last);
        reportProgress();
        if (chr2 != 2) throw new AuthException(1, "Protocol error.");
        if (last[0] != 13 || last[1] != 10) throw new AuthException(1, "Protocol error.");
        if ((chr2 = input.read()) == -1) throw new AuthException(1, "Protocol error.");
        reportProgress();
      }
      last[0] = (byte)chr2;
      if ((chr2 = input.read()) == -1) throw new AuthException(1, "Protocol error.");
          last[1] = (byte)chr2;
      reportProgress();
      // A soft line break (=CRLF) produces no output
      if (last[0] == 13 && last[1] == 10) continue;
      try {
        // For example, "=41" writes 'A'. In lenient mode an invalid pair is written back as '='
        // followed by both bytes; in strict mode it raises a protocol error.
        output.write(Integer.parseInt(CodecUtil.toLatin1String(last), 16)); }
      catch (NumberFormatException e) {
        if (lenient) {
          output.write(CodecUtil.toLatin1Bytes("="));
          output.write(last);
        } else {
          throw new AuthException(1, "Protocol error.");
        }
      }
    }
    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  /**
   * The raw digest bytes are written: 16 for MD5, 20 for SHA1.
   */
  void computeDigest(String algorithm)
  { try
    { MessageDigest digest = MessageDigest.getInstance(algorithm);
      byte [] buffer = new byte[2048];
      int numRead;
      while ((numRead = input.read(buffer)) != -1)
      { reportProgress();
        digest.update(buffer,0,numRead);
      }

      output.write(digest.digest());
    }
    catch (Exception e) { throw new AuthException(e); }
  }

  private boolean uppercaseHex = false;

  /* Set whether to use uppercase or lowercase hex characters when encoding to hex */
  public void setUppercaseHex(boolean value) { uppercaseHex = value; }

  private void encodeHex() { try {
    byte [] chunk = new byte[4096];
    // Twice the chunk size, so a full 4096-byte read always fits as 8192 hex characters.
    byte [] block = new byte[2*chunk.length];

    int numRead;
    while ((numRead = input.read(chunk,0, chunk.length)) > 0) {
      reportProgress();
      int i = hexEncodeInto(chunk,0,block,0,numRead,uppercaseHex);
      output.write(block,0,i);
    }

  } catch (Exception e) {
    throw new AuthException(e);
  } }

  // The following methods can be used to directly hex encode a byte[] without the need to instantiate a Base64Encoder.
  /** Returns the hex encoding of b, two chars per byte. */
  public static byte [] hexEncode(byte [] b, boolean uppercase) { return hexEncode(b,0,b.length,uppercase); }
  /** Returns the numBytes * 2 hex chars corresponding to range[startIdx, startIdx+numBytes] characters of b */
  public static byte [] hexEncode(byte [] b, int startIdx, int numBytes, boolean uppercase)
  { if ((startIdx + numBytes) > b.length) numBytes = b.length-startIdx;
    // Clamps to the end of b: a 10-byte array with startIdx 8 and numBytes 5 yields 4 characters.
    byte [] block = new byte[2*numBytes];
    hexEncodeInto(b, startIdx, block, 0, numBytes, uppercase);
    return block;
  }
  /** Hex encodes the range [sourceStartIdx, sourceStartIdx+numBytes] bytes of src array
      into destArray starting at destStartIdx.
      Returns the number of chars written in destArray
      (possible less than 2*numBytes if destArray was not big enough).
      Does nothing if numBytes == 0.
  */
  public static int hexEncodeInto(byte [] srcArray, int sourceStartIdx, byte [] destArray, int destStartIdx,
                                                                   int numBytes, boolean uppercase) {
    if ((sourceStartIdx + numBytes) > srcArray.length) numBytes = srcArray.length-sourceStartIdx;
    // The count is clamped to what fits in both arrays. For example, a 5-byte destination with 3
    // bytes requested encodes 2 and returns 4.
    if ((destStartIdx + 2*numBytes) > destArray.length) numBytes = (destArray.length-destStartIdx) / 2;
    char [] hexDigits = uppercase ? upperHexDigits : lowerHexDigits;
    int incr = 0;
    for (int i = sourceStartIdx, len = sourceStartIdx + numBytes; i< len; i++) {
      byte c = srcArray[i];
      destArray[incr+ destStartIdx]=(byte) hexDigits[(c >> 4) & 0xf];
      incr++;
      destArray[incr+ destStartIdx]= (byte) hexDigits[c & 0xf];
      incr++;
    }
    return 2*numBytes;
  }

  private void decodeHex() { hexDecodeStream(input,output,this); }

  /** Hex decode a portion of a byte[] */
  public static byte hexByteAt(byte [] b, int byteIndex) {
    byte [] res = new byte[1];
    // Decodes the two characters starting at byteIndex into one byte.
    decodeHexPair(b,byteIndex,res,0,0+2);
    return res[0];
  }

  /** Decode a portion of a byte[] to a byte[] */
  public static byte [] hexDecode(byte [] srcArray, int start, int numBytes) {
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      ByteArrayInputStream inputStream = new ByteArrayInputStream(srcArray,start,numBytes);
      try {
        hexDecodeStream(inputStream,outputStream,null);
        return outputStream.toByteArray();
      } finally { try { outputStream.close(); } catch (IOException e) { } }
    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  /** Decode from a stream to another, optionally reporting progress to an Encoder */
  public static void hexDecodeStream(InputStream input, OutputStream output, Base64Encoder owner) {
    try {
      int blockSize = 4096;
      byte [] chunk = new byte[blockSize];
      byte [] blockIn = new byte[blockSize/2];
      int numRead, len;
      while ((numRead = input.read(chunk)) > 0) {
        // Every chunk must hold whole pairs, so input with an odd number of hex digits is
        // rejected.
        if (numRead % 2 != 0) throw new AuthException(1, "Invalid HEX-encoded data.");
        if (owner != null) owner.reportProgress();
        len = decodeHexPair(chunk,0,blockIn,0,0+numRead);
        output.write(blockIn,0,len);
      }
    } catch (Exception e) { throw new AuthException(e); } }

  /** Decode an array source[srcBegin, srcBegin + srcLen[ and stores the decoding starting at
      dest[dstOffset ...]. Returns the number of bytes written */
  private static int decodeHexPair(byte [] source, int srcBegin, byte [] destination, int dstOffset, int srcLen) {
    int sourceIdx = 0;
    int destIdx = 0;
    for (int s = srcBegin, end = srcBegin + srcLen, value; s < end; destIdx++) {
      byte curr = source[sourceIdx+ s];
      // Characters above 96 subtract 87, above 64 subtract 55, otherwise 48: 'a' and 'A' give 10.
      // For example, "3F" gives 0x3F.
      value = curr - (curr > 96 ? 87 : (curr > 64 ? 55 : 48)); value <<= 4;
      destination[destIdx + dstOffset] =(byte) (value & 0xf0);
      curr = source[sourceIdx+ s+1];
      value = curr - (curr > 96 ? 87 : (curr > 64 ? 55 : 48));
      destination[destIdx + dstOffset] |=(byte) (value & 0xf);
      s+= 2;
    }
    return destIdx;
  }

  private void decodeXmlEntities()
  {
	  try
	  {
	    ByteBuilder2 bb = new ByteBuilder2(); 
	    byte [] chunk = new byte[1000];
	    int n;
	    while ((n = input.read(chunk)) != -1) {
	      reportProgress();
	      bb.append(chunk,0,n);
	    }
	    byte [] buffer = bb.toByteArray();
	    // Read with the same charset as the result is written (and as encodeXmlEntities reads).
	    String markup = CodecUtil.newString(buffer);

	    StringBuffer outputbuffer = new StringBuffer();
	    StringBuffer bufferedEntity = new StringBuffer();
	    boolean workingOnEntity = false;

    for (int i=0; i<markup.length(); i++) {
      char current = markup.charAt(i);

      if (workingOnEntity) {
        if (current == ';')
        {
        	String entity = bufferedEntity.toString();
        	if (entity.startsWith("#")) {
        		// Decimal ("&#233;") or hexadecimal ("&#xE9;") character reference.
        		boolean hex = entity.startsWith("#x") || entity.startsWith("#X");
        		current = (char) Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10);
        		outputbuffer.append(current);
        	}
        	else if ( entity.equalsIgnoreCase("lt") )
        	{ outputbuffer.append('<');
          }
          else if ( entity.equalsIgnoreCase("gt") )
          { outputbuffer.append('>');
          }
          else if ( entity.equalsIgnoreCase("apos") )
          { outputbuffer.append('\'');
          }
          else if ( entity.equalsIgnoreCase("quot") )
          { outputbuffer.append('"');
          }
          else if ( entity.equalsIgnoreCase("amp") )
          { outputbuffer.append('&');
          }
          else if ( entity.equalsIgnoreCase("gt") )
          { outputbuffer.append('>');
          }
          workingOnEntity = false;
          bufferedEntity.setLength(0);
		  }
		  else
		  {
			  bufferedEntity.append(current);
          }
      }
      else {
        if (current == '&') workingOnEntity = true;
        else {

          outputbuffer.append(current);
        }
      }
    }

		  // Text after a '&' that has no closing ';' is kept, without the '&'.
		  if (bufferedEntity.length() > 0) {
			  outputbuffer.append(bufferedEntity.toString());
		  }

		  output.write(CodecUtil.toBytes(outputbuffer.toString()));

	  } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  /** Encode XML entities to a stream */
  private void encodeXmlEntities()
  {
	  try
	  {
		  ByteBuilder2 bb = new ByteBuilder2();
		  byte [] chunk = new byte[1000];
		  int n;
		  while ((n = input.read(chunk)) != -1) {
			  reportProgress();
			  bb.append(chunk,0,n);
		  }
		  byte [] buffer = bb.toByteArray();

	  	   String inputstr = CodecUtil.newString(buffer);

	  	   if (inputstr==null) return;

	  	   StringBuffer resultbuffer = new StringBuffer(inputstr.length());
	  	   for(int i=0;i<inputstr.length();++i) {
	  		   char currentchar = inputstr.charAt(i);

	  		   // For example, 'é' becomes "&#233;". Tab, LF and CR pass through, and the five XML
	  		   // special characters become named entities.
	  		   if (currentchar > 127) {
	  			   resultbuffer.append("&#"+String.valueOf((int)currentchar)+";");
	  		   }
	           else if ( currentchar < 32 && (currentchar == '\t' || currentchar == '\n' || currentchar == '\r') )
	           {
	        	   resultbuffer.append(currentchar);
	           }
	           else
	           {
	        	   switch( currentchar )
	        	   {
	        	   case '<':
	        		   resultbuffer.append("&lt;");
	        		   break;
	        	   case '>':
	        		   resultbuffer.append("&gt;");
	        		   break;
	        	   case '\'':
	        		   resultbuffer.append("&apos;");
	        		   break;
	        	   case '"':
	        		   resultbuffer.append("&quot;");
	        		   break;
	        	   case '&':
	        		   resultbuffer.append("&amp;");
	        		   break;
	        	   default:
	        		   resultbuffer.append(currentchar);
	        		   break;
	        	   }
	           }
	  	   }

	  	   output.write(CodecUtil.toBytes(resultbuffer.toString()));

	  	} catch (Throwable t) { throw sneakyRethrow(t); }
	}

  // HMAC
  private void hmacDigest()
  { try
    { HashAlgorithm messageDigest = null;
      String [] fields = CodecUtil.split(hmacAlgorithm,"-",true);
      if (CodecUtil.equalsIgnoreCaseString("SHA1",fields[0])) messageDigest = new Sha1Hash(hmacKey);
      else if (CodecUtil.equalsIgnoreCaseString("MD5",fields[0])) messageDigest = new Md5Digest3(hmacKey);
      else throw new AuthException(19, "HMAC algorithm \"" + fields[0] + "\" is not supported.");
      byte [] digest = messageDigest.digestStream(input);
      int length = digest.length;
      // The suffix is a bit count, truncated to whole bytes and capped at the full digest.
      // "SHA1-96" gives 12 bytes, and "MD5-100" also gives 12. A non-numeric suffix raises error
      // 19.
      if (fields.length > 1) length = Math.min(length,Integer.parseInt(fields[1]) / 8);
      output.write(digest,0,length);
    }
    catch (Exception e) { throw new AuthException(19, AuthException.messageOf(e)); }
  }

  // YEnc functions
  private String buildYBegin(int partNumber, int lineLimit, long totalLength, String fileName)
  { StringBuffer p = new StringBuffer("=ybegin");
    // The single-part path passes partNumber 0, so its header has no part= field.
    if (partNumber > 0) p.append(" part=" + partNumber);
    p.append(" line=" + lineLimit);
    p.append(" size=" + totalLength);
    if (fileName.length() > 0) p.append(" name=" + fileName);
    return p.toString();
  }

  private String buildYEnd(long totalLength, CRC32 crcState)
  { String crcString = "=yend size=" + totalLength;
    if (crcState != null) crcString += " crc32=" + CodecUtil.longToString(crcState.getValue(),4,uppercaseHex);
    return crcString;
  }

  /**
   * Converts a 0-based offset to 1-based inclusive bounds: offset 0 with partSize 1000 gives
   * "begin=1 end=1000".
   */
  private String buildYPart(long offset, long partSize)
  { return "=ypart begin=" + (offset + 1) + " end=" + (offset + partSize);
  }

  /**
   * The line reads "=yend size=<bytes> part=<number> pcrc32=...".
   */
  private String buildYPartEnd(long partNumber, long partLength, CRC32 pState, CRC32 totalState)
  { String crcString = "=yend size=" + partLength + " part=" + partNumber + " pcrc32=" + CodecUtil.longToString(pState.getValue(),4,uppercaseHex);
    if (totalState != null) crcString += " crc32=" + CodecUtil.longToString(totalState.getValue(),4,uppercaseHex);
    return crcString;
  }

  /**
   * Printable ASCII except '=' (61), plus tab.
   */
  private static boolean isSafeChar(int c)
  { return (((c >= 32) && (c <= 60)) || ((c >= 62) && (c <= 126)) || c == 9);
  }

  private void writeQpLine()
  throws IOException
  { int i = 75;
    // Buffers alternate: the new current buffer is the one the split tail was just copied into.
    bufferIndex = 1 - bufferIndex;
    byte [] tmpBuffer = lineBuffers[bufferIndex];

    if (lineCount > 76)
    { // Split before the first escape char = from position 73 on, else at position 75
      // The split is placed before any '=' found from index 73 on, so an "=XX" escape is never
      // broken across lines. Otherwise it is placed at index 75. The tail moves to the other
      // buffer and becomes the start of the next line.
      for (int j=73; j < lineCount - 2; j++) if (currentBuffer[j] == '=') { i = j; break; }
      // Worked example: lineCount 77 with no '=' at 73..74 gives i = 75. Two bytes move, and 75
      // characters plus the '=' soft break plus CRLF are written.
      lineCount -= i; System.arraycopy(currentBuffer,i,tmpBuffer,0,lineCount); currentBuffer[i++] = '=';
    }
    else if (lineCount > 0)
    { i = lineCount; lineCount = 0;
      byte c = currentBuffer[i - 1];
      // A trailing space or tab on a hard line end is written as "=20" or "=09" so that it
      // survives line-end stripping.
      if ((c == 32) || (c == 9))
      { currentBuffer[i-1] = '='; currentBuffer[i++] = (byte) upperHexDigits[(c >> 4) & 0xf];
        currentBuffer[i++] = (byte) upperHexDigits[c & 0xf];
      }
    }
    else i = 0;
    // Go to the next line
    currentBuffer[i++] = 13; currentBuffer[i++] = 10;
    output.write(currentBuffer,0,i);
    currentBuffer = tmpBuffer;
  }

  void encodeYenc() {
    // The header sizes come from input.available(). encodeYencStream throws if the stream ends
    // before that many bytes.
    try
    { long totalLength = input.available(), partNumber = 0;
      CRC32 globalCRC = crcMode == 0 ? null : new CRC32(), pState;
      // Multi-part encoding is used only when partSize is positive and the input is larger. For
      // example, a total of 2500 with partSize 1000 gives parts of 1000, 1000 and 500 bytes. Only
      // the last trailer carries the whole-file crc32.
      if (totalLength > partSize && partSize > 0) {
        // (1) Multi-part with part encoding
        long offset = 0, realPartSize;
        while (offset < totalLength) {
          partNumber++;
          pState = new CRC32();
          output.write(CodecUtil.toLatin1Bytes(buildYBegin((int) partNumber, lineLimit, totalLength, fileName) + "\r\n"));
          realPartSize = (offset + partSize > totalLength ? totalLength - offset : partSize);
          output.write(CodecUtil.toLatin1Bytes(buildYPart(offset, realPartSize) + "\r\n"));
          encodeYencStream(realPartSize,pState,globalCRC);
          offset += realPartSize;
          // Pass globalCRC only for the last part
          String yEndTrailer = buildYPartEnd(partNumber, realPartSize, pState, offset == totalLength ? globalCRC : null) + "\r\n";
          output.write(CodecUtil.toLatin1Bytes(yEndTrailer));
        }
      }
      else { // (2) Single part or no part encoding
        output.write(CodecUtil.toLatin1Bytes(buildYBegin((int) partNumber, lineLimit, totalLength, fileName) + "\r\n"));
        encodeYencStream(totalLength,null,globalCRC);
        output.write(CodecUtil.toLatin1Bytes(buildYEnd(totalLength,globalCRC)));
      }
    } catch (Exception e) { throw new AuthException(e); }
  }

  private void encodeYencStream(long totalLength, CRC32 pState, CRC32 globalCRC) {
    try
    { int lineCount = 0;
      // The extra byte holds an escape pair that starts at index lineLimit-1. For the same reason,
      // a line may be lineLimit+1 bytes long.
      byte [] chunk = new byte[lineLimit+1];
      for (; totalLength > 0; totalLength--)
      { int c = input.read(); reportProgress(); if (c == -1) throw new Exception();
        // Update both crc, if requested
        if (pState != null) pState.update(c);
        if (globalCRC != null) globalCRC.update(c);
        byte encoded = (byte) (c + 42);
        // yEnc adds 42 modulo 256 and escapes NUL, LF, CR and '=' as '=' followed by the value
        // plus 64. For example, byte 214 becomes 0, written as "=@", and byte 19 becomes 61,
        // written as "=}".
        if (encoded == 0 || encoded == 10 || encoded == 13 || encoded == 61) {
          // Escape encoding rules: for a character not to be escaped it must be no 0x00, no 0x0A, no 0x0D and no 0x3D
          chunk[lineCount++] = '=';
          encoded += 64;
        }
        chunk[lineCount++] = encoded;
        if (lineCount >= lineLimit) {
          output.write(chunk,0,lineCount);
          output.write(CryptoProvider.LINE_SEPARATOR_BYTES);
          lineCount = 0;
        }
      }
      // totalLength == 0
      if (lineCount > 0) {
        output.write(chunk,0,lineCount);
        output.write(CryptoProvider.LINE_SEPARATOR_BYTES);
      }
    } catch (Throwable t) { throw sneakyRethrow(t); }
  }

  private void expectPrefix(String yParam, String prefix)
  { if (!yParam.startsWith(prefix))
      throw new AuthException(1, "Protocol error. " + prefix + " not found.");
  }

  private int parseTrailerValue(String param, String key)
  { int pos;
    if ((pos = param.indexOf(key)) != -1) try
    { int end = param.indexOf(" ", pos + key.length());
      if (end == -1) end = param.indexOf("\t", pos + key.length());
      if (end == -1) end = param.length();
      return (int) CodecUtil.parseHexLong(param.substring(pos + key.length(),end));
    }
    catch (Exception e) {
      throw new AuthException(1, "Protocol error. Trailer line contains a non valid " + key + " value.");
    }
    else throw new AuthException(1, "Protocol error. Trailer line does not contain a " + key + " value.");
  }

  private void verifyCrc(String yParam, String key, CRC32 crc)
  { if (parseTrailerValue(yParam,key) != (int) crc.getValue()) throw new AuthException(1, "Protocol error. Failed CRC32 verification.");
  }

  // Decodes one line of yEnc data and updates the checksums
  private void decodeYencBytes(byte [] contents, int length, CRC32 crc, CRC32 globalCRC)
  { for (int i=0,current; i < length; i++)
    { current = contents[i];
      // An escaped byte is the following byte minus 64, then minus 42, which reverses
      // encodeYencStream.
      if (current == '=') current = contents[++i] - 64;
      current -= 42;
        try
        { output.write(current); crc.update(current);
          if (globalCRC != null) globalCRC.update(current);
        }
        catch (Exception e) { throw new AuthException(e); }
    }
  }

  void decodeYenc()
  { int yState = 1, bufferLength = 4096, bufferIndex = 0;
    byte [] buffer = new byte[bufferLength];
    int c;
    String firstLine = null, currentLine = null;
    CRC32 crc = new CRC32(), globalCRC = (crcMode == 0 ? null : new CRC32());
    while (true)
    { try
      { c = input.read();
        reportProgress();
      }
      catch (IOException e) { throw new AuthException(e); }
      if (c == -1) break;
      switch (c)
      { case 13: case 10:
        { if (bufferIndex == 0) continue;
          currentLine = CodecUtil.toLatin1String(buffer,0,bufferIndex);
          switch (yState)
          {
            case 1: { expectPrefix(currentLine,"=ybegin ");
                      int idx;
                      // The name runs to the end of the line, so it may contain spaces.
                      fileName = (idx = currentLine.indexOf(" name=")) == -1 ? "" : currentLine.substring(idx + 6);
                      yState = currentLine.indexOf(" part=") != -1 ? 2 : 3;
                      break;
                    }
            case 2: { // multi-part encoding
                      expectPrefix(currentLine,"=ypart ");
                      yState = 3;
                      break;
                    }
            case 3: { // End of this part
                      if (currentLine.startsWith("=yend "))
                      { if (currentLine.indexOf(" part=") != -1) verifyCrc(currentLine," pcrc32=",crc);
                        // After each part's =yend, pcrc32 is checked against the per-part CRC only
                        // when the trailer has part=. The per-part CRC then restarts for the next
                        // part.
                        crc = new CRC32();
                        firstLine = currentLine;
                        yState = 1;
                      }
                      else decodeYencBytes(buffer,bufferIndex,crc,globalCRC);
                    }
          }
          bufferIndex = 0;
          break;
        }
        default:
          buffer[bufferIndex++] = (byte) c;
      }
    }
    // Verify CRC length and data
    String trailer = bufferIndex == 0 && firstLine != null ? firstLine : CodecUtil.toLatin1String(buffer,0,bufferIndex);
    // After the loop, buffer holds only the text after the last line break. The single-part
    // trailer from encodeYenc ends without CRLF, so it is checked here; a trailer that ends with
    // a line break (each multi-part trailer does) was saved as firstLine. crcMode 0 skips the
    // check, 1 checks only if a crc32 field is present, and any other value requires it.
    switch (crcMode)
    { case 0:
        // No CRC verification
        return;
      case 1:
        // Verify only if the trailer carries a crc32 value
        try { parseTrailerValue(trailer," crc32="); }
        catch (Exception e) { return; }
        break;
    }
    verifyCrc(trailer," crc32=",globalCRC);
  }

  public void notifyListener(int progress) { if (listener!=null) listener.accept(progress); }

  /** Rethrows t unchanged, even if it is a checked exception. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T
  { throw (T) t;
  }

}
