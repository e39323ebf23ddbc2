/*
 * Line and file handling on top of FirewallClient. Incoming bytes collect in buffer, and
 * notifyData stores the next complete line in line and then turns auto-read off. ensureConnected
 * clears the buffer before each new connection. Outgoing bytes go to a caller's stream or through
 * write. Received data goes to outputStream or to a file opened by openFile and released by
 * closeLocalOutput.
 */
package ObriLix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

public class TransferSession extends FirewallClient {
	protected static final byte[] SPACE = CodecUtil.toLatin1Bytes(" ");
	protected static final byte[] DASH = CodecUtil.toLatin1Bytes("-");
	protected ByteBuilder3 buffer = new ByteBuilder3();
	protected String line = null;
	protected InputStream inputStream = null; // stream object supplied by caller
	protected String filePath = "";
	protected String fileName = "";
	/**
	 * In openFile, 0 throws the failure, 1 passes it to reportError, and any other value ignores
	 * it.
	 */
	protected int errorMode = 0;
	protected OutputStream outputStream = null; // stream object supplied by caller
	private RandomAccessFile fileHandle = null;
	protected int authType;
	long byteCount = 0;
	protected ProgressTracker[] progress = {new ProgressTracker(), new ProgressTracker()};
	int explicitSslPort = 0;

	TransferSession(Object caller, Object sessionConfig) {
		this(caller, null, sessionConfig);
	}

	TransferSession(Object caller, Socket socket, Object sessionConfig) {
		super(caller, socket, sessionConfig);
		setTimeout(60);
		setKeepOpen(true);
	}

	void updateEffectiveSslMode() {
		effectiveSslMode = getSslMode();
		if(effectiveSslMode == 0) {
			// A mode of 0 is resolved from the remote port: 2 when the port equals explicitSslPort,
			// otherwise 1.
			effectiveSslMode = (getRemotePort() == explicitSslPort) ? 2 : 1;
		}
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String value) {
		// Null becomes empty. A non-empty name drops the output stream, because writeToOutput
		// prefers the stream over the file.
		fileName = CodecUtil.nullToEmpty(value);
		if(fileName.length() != 0) {
			outputStream = null;
		}
	}

	public void setInputStream(InputStream s) {
		inputStream = s;
	}

	void beginOperation() {
		super.beginOperation();
		sslStatus = 1;
	}

	void sendText(String text, int mode) {
		sendBytes(CodecUtil.toBytes(text), mode);
	}

	void sendBytes(byte chunk[], int mode) {
		sendChunk(chunk, 0, chunk.length, mode, null);
	}

	/**
	 * With a stream, bytes are written there and reported through onBinaryEvent unless mode is
	 * 1. Without one, they go through write.
	 */
	void sendChunk(byte chunk[], int offset, int length, int mode, OutputStream outStream) {
		if(outStream != null) {
			try {
				outStream.write(chunk, offset, length);
				if(mode != 1) {
					onBinaryEvent(length, chunk);
				}
			}
			catch (IOException ioe) {
				throw new ObriLixException(304, ioe.getMessage());
			}
		}
		else {
			write(chunk, offset, length, mode);
		}
	}

	void ensureConnected() {
		synchronized (syncLock) {
			// Auto-read is turned off and leftover buffered bytes are dropped before connecting,
			// so data from a previous connection is not parsed as lines.
			if(!isConnected()) {
				setAutoRead(false);
				buffer.reset();
				doConnect(true, true);
			}
		}
	}

	protected static String withTerminator(String s) {
		String result = "";
		if(s != null && s.length() != 0) {
			// The result ends with one CRLF and stops at the first blank line: "abc" and "abc\r"
			// both give "abc\r\n", and "a\r\n\r\nb" gives "a\r\n". Null or empty gives "".
			result = (s.endsWith("\r")) ? (s + "\n\r\n") : (s + "\r\n\r\n");
			result = result.substring(0, result.indexOf("\r\n\r\n") + 2);
		}
		return result;
	}

	protected boolean hasLocalOutput() {
		return outputStream != null || fileName.length() != 0;
	}

	protected long getUploadSize() {
		long fileSize = 0L;
		// A supplied stream takes precedence over filePath; its available() count is the size, and
		// an exception leaves 0. With neither set, the size is 0.
		if(inputStream != null) {
			try {
				fileSize = inputStream.available();
			} catch (Exception ignore) {
			}
		}
		else if(filePath != null && filePath.length() > 0) {
			File f = new File(filePath);
			if(f.exists()) {
				fileSize = f.length();
			}
			else {
				throw new ObriLixException(303, "Specified file does not exist.");
			}
		}
		return fileSize;
	}

	protected void openFile(long appendAt) {
		try {
			fileHandle = eventQueueHandler.openRandomAccessFile(fileName, appendAt);
		}
		catch (IOException ioe) {
			ObriLixException error = new ObriLixException(304, "Cannot open/write file \"" + fileName + "\".");
			// The assignment did not happen, so when the error is not thrown, fileHandle keeps its
			// previous value.
			switch(errorMode) {
				case 0: throw error;
				case 1: reportError(error);
					break;
			}
		}
	}

	protected void writeToOutput(byte[] chunk, int offset, int length, byte[] lineTerminator) {
		// The stream takes precedence over the file, and with neither nothing is written. A
		// non-empty lineTerminator follows the chunk.
		if(outputStream != null) {
			try {
				outputStream.write(chunk, offset, length);
				if(lineTerminator.length > 0) {
					outputStream.write(lineTerminator);
				}
			}
			catch (IOException ioe) {
				closeLocalOutput();
				throw new ObriLixException(304, "Cannot write to local stream.");
			}
		}
		else if(fileHandle != null) {
			try {
				fileHandle.write(chunk, offset, length);
				if(lineTerminator.length > 0) {
					fileHandle.write(lineTerminator);
				}
			}
			catch (IOException ioe) {
				closeLocalOutput();
				throw new ObriLixException(304, "Cannot write file \"" + fileName + "\".");
			}
		}
	}

	protected void closeLocalOutput() {
		// A caller's stream is closed only when isCloseAfterTransfer is true and is otherwise
		// kept. The file is always closed, and each closed reference is cleared even if close
		// fails.
		if(outputStream != null && isCloseAfterTransfer()) {
			try {
				outputStream.close();
			}
			catch (IOException ignore) {
			}
			finally {
				outputStream = null;
			}
		}
		if(fileHandle != null) {
			try {
				fileHandle.close();
			}
			catch (IOException ioe) {
				
			}
			finally {
				fileHandle = null;
			}
		}
	}

	boolean nextLine() {
		return extractLine(true);
	}

	/**
	 * With consume false, this only reports whether a full line is buffered and consumes
	 * nothing. An empty EOL never finds a line.
	 */
	boolean extractLine(boolean consume) {
		int n = -1;
		int eoLength = 0;
		byte[] eol = getEolBytes();
		if (eol.length > 0) {
			n = buffer.indexOf(eol);
			eoLength = eol.length;
		}
		if (n != -1 && consume) {
			// Example: buffer "AB\r\nC" with EOL "\r\n" sets line to "AB" and leaves "C".
			line = decodeText(buffer.getBuffer(), 0, n);
			buffer.delete(0, n + eoLength);
		}
		return (n != -1);
	}

	protected String decodeText(byte[] data, int offset, int length) {
		return CodecUtil.toLatin1String(data, offset, length);
	}

	public void notifyData(byte[] src, boolean isFinal) {
		// A final chunk with nothing buffered becomes line directly, with no EOL search.
		if(buffer.size() == 0 && isFinal) {
			line = decodeText(src, 0, src.length);
		}
		else {
			buffer.update(src);
			if(isFinal) {
				// On the final chunk an EOL is appended, so a trailing partial line can still be
				// extracted.
				buffer.append(CodecUtil.newString(getEolBytes()));
			}
			if(!nextLine()) return;
		}
		// Reached only once a line is ready. Without a complete line the method returns earlier
		// and reading goes on.
		setAutoRead(false);
	}

	public void onBinaryEvent(int length, byte[] data) {
		// Only without a delegateListener: byteCount accumulates, and onChunk gets the running
		// total with direction 0. Chunks of 100 and 50 bytes report 100, then 150.
		if(delegateListener == null) {
			byteCount += length;
			onChunk(0, byteCount, data);
		}
	}
	//need to be overridden
	public void onChunk(int direction, long bytesTransferred, byte[] data) {

	}

	public void onError(int code, String message) {
		
	}

	public void negotiateSsl(int flags) {
		
	}

	public void onStatus(int statusCode) {
		
	}

}
