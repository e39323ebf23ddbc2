package ObriLix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adds rotating behavior to a regular FileInputStream.
 */
class RotatingFileInputStream extends InputStream
{
	/** Source file */
	private FileInputStream file;
	/** Source file base name */
	private String fileName = "";
	/** True if the file should rotate */
	private boolean isRotating = false;
	/** Represents the numerical progression of file names */
	private int rotateIndex = 0;

	/**
	 * Constructs this object.
	 * 
	 * @param fileName The name of the file in question.  A run of "?" symbols in the
	 *             file name is the rotating marker and is replaced by the
	 *             zero-padded rotation index.  When a file is exhausted, the next
	 *             file in the progression is opened.
	 * @exception AuthException 4 if the file is not found.
	 */
	public RotatingFileInputStream(String fileName)
	{
		this.fileName = fileName;
		// Opens the first file at once, so a missing file fails in the constructor.
		openFile(fileName);
	}
	
	private void openFile(String fileName)
	{
	    try { if (file != null) { file.close(); } } catch (IOException ioe) {
	        throw new AuthException(304, "Error closing file \"" + fileName + "\".");
	    }
	    // "> 0" means a "?" at position 0 does not turn on rotation.
	    if (fileName.indexOf("?") > 0)
		{
			isRotating = true;
			// Rotation logic
			int pos = fileName.indexOf("?"), w = 0;
			// Width w is the run length; for example, "log??.txt" with index 3 opens "log03.txt".
			while (pos < fileName.length() && fileName.charAt(pos) == '?') { pos++; w++; }
			String rep = (rotateIndex + "");
			while (w > rep.length()) rep = "0" + rep;
			// Only the local fileName is rewritten; the field keeps the pattern so each rotation
			// substitutes afresh.
			fileName = fileName.substring(0, pos - w) + rep + fileName.substring(pos);
			// rotateIndex is raised before opening, so the first file uses index 0 and rotateIndex
			// is 1 while it opens (0 without rotation); the checks below throw only for it.
			rotateIndex++;
		}
	    boolean exists = new File(fileName).exists();
		if (rotateIndex <= 1 && !exists)
			throw new AuthException(4, "File \"" + fileName + "\" does not exist.");
		try 
		{
			file = new FileInputStream(fileName);
		} 
		catch (IOException ex) 
		{
			if (rotateIndex <= 1) throw new AuthException(4, "Cannot open file \"" + fileName + "\" for reading.");
			file = null;
			isRotating = false;
			// A missing later file ends rotation, file becomes null, and reads then report end of
			// stream.
			rotateIndex--;
		}
	}
	
	/**
	 * Override of InputStream.read().
	 * 
	 * @see InputStream#read()
	 */
	public int read() throws IOException 
	{
		// Moves to the next file once the current one has no bytes available.
		if (isRotating && available() == 0)
		{
			openFile(fileName);
		}
		return file == null ? -1 : file.read();
	}

	/**
	 * Override of InputStream.read(byte[])
	 * 
	 * @see InputStream#read(byte[])
	 */
	public int read(byte[] buffer) throws IOException 
	{
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Override of InputStream.read(byte[], int, int)
	 * 
	 * @see InputStream#read(byte[], int, int)
	 */
	public int read(byte[] buffer, int offset, int length) throws IOException 
	{
		if (buffer == null) 
		{
			throw new NullPointerException();
		} 
		else if (offset < 0 || offset > buffer.length || length < 0 || 
			     offset + length > buffer.length || offset + length < 0) 
		{
			throw new IndexOutOfBoundsException();
		} 
		else if (length == 0) 
		{
			return 0;
		}

		// The first byte is read outside the try, so an error on it is thrown and not swallowed.
		int c = read();
		if (c == -1) return -1;
		buffer[offset] = (byte) c;

		int i = 1;
		try 
		{
			for (; i < length; i++) 
			{
				c = read();
				if (c == -1) break;
				if (buffer != null) buffer[offset + i] = (byte) c;
			}
		} 
		catch (IOException ee) { /* Keep what was read so far */ }
		// Returns the count read even if an IOException stopped the loop early.
		return i;
	}

	/**
	 * Override of InputStream.skip(long)
	 * 
	 * @see InputStream#skip(long)
	 */
    public long skip(long bytes) throws IOException { return file.skip(bytes); }

    /**
	 * Override of InputStream.available()
	 * 
	 * @see InputStream#available()
	 */
	public int available() throws IOException 
	{
		// Dereferences file without a null check; after rotation has ended isRotating is false, so
		// this is skipped.
		if (isRotating && file.available() == 0)
		{
			openFile(fileName);
		}
		return file == null ? 0 : file.available();
	}

	/**
	 * Override of InputStream.close()
	 * 
	 * @see InputStream#close()
	 */
	public void close() throws IOException 
	{
		if (file != null) file.close();
	}

	/**
	 * Override of InputStream.mark(int)
	 * 
	 * @see InputStream#mark(int)
	 */
	public void mark(int readlimit) { file.mark(readlimit); }

	/**
	 * Override of InputStream.reset()
	 * 
	 * @see InputStream#reset()
	 */
	public void reset() throws IOException { file.reset(); }

	/**
	 * Override of InputStream.markSupported()
	 * 
	 * @see InputStream#markSupported()
	 */
	public boolean markSupported() { return file.markSupported(); }

	/** Returns the current rotation index. */
    public int getRotationIndex() { return rotateIndex; }
}
