/*
 * Writes bytes to a file and, when a size limit is set, moves on to a new file each time the
 * current one reaches that limit. openFile closes the current file, builds the next name from the
 * stored pattern and the running index, and refuses an existing file unless overwrite is allowed.
 * The write methods count bytes in bytesWritten and call openFile at each boundary. A limit of
 * zero or less sends everything to one file.
 */
package ObriLix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class RollingFileOutputStream extends OutputStream {
    FileOutputStream file;
    private boolean overwrite;
    private String fileName;
    private long maxSize;
    private long bytesWritten;
    /**
     * Number placed in the next generated name; it starts at 0 and rises by one each time a
     * numbered name is built.
     */
    private int fileIndex;

    // Closes the current file and opens the next one; with a size limit, a run of '?' in the name
    // is replaced by the zero-padded file index.
    private void openFile(String s) {
        try {
            if (file != null)
                file.close();
        }
        catch (IOException ex) {
            throw new ObriLixException(304, String.valueOf((new StringBuffer("Error closing file \"")).append(s).append("\".")));
        }
        bytesWritten = 0L;
        // A '?' run at the very start of the name is not replaced, and with no limit the name is
        // used as given. For "log???.txt", index 7 gives "log007.txt" and index 1234 gives
        // "log1234.txt", because padding never shortens the number.
        if (maxSize > 0L && s.indexOf("?") > 0) {
            int start = s.indexOf("?");
            int width = 0;
            for (int i = start; i < s.length() && s.charAt(i) == '?'; i++)
                width++;

            String number;
            for (number = (new StringBuffer()).append(fileIndex).toString(); width > number.length(); number = (new StringBuffer("0")).append(number).toString());
            s = String.valueOf((new StringBuffer(String.valueOf(s.substring(0, start)))).append(number).append(s.substring(start + width)));
            fileIndex++;
        }
        File target = new File(s);
        boolean exists = target.exists();
        // Without a '?' run, each rollover reopens the same name, which exists by then, so rolling
        // continues only when overwrite is true.
        if (!overwrite && exists)
            throw new ObriLixException(8, String.valueOf((new StringBuffer("File \"")).append(s).append("\" exists and Overwrite is set to false.")));
        try {
            file = new FileOutputStream(s);
        }
        catch (IOException ex) {
            throw new ObriLixException(3, String.valueOf((new StringBuffer("Cannot create file \"")).append(s).append("\".")));
        }
    }

    public void write(byte bytes[])
            throws IOException {
        write(bytes, 0, bytes.length);
    }

    public void write(byte bytes[], int offset, int count)
            throws IOException {
        if (bytes == null)
            throw new NullPointerException();
        // offset + count < 0 catches int overflow of the sum.
        if (offset < 0 || offset > bytes.length || count < 0 || offset + count > bytes.length || offset + count < 0)
            throw new IndexOutOfBoundsException();
        if (count == 0)
            return;
        while (count > 0) {
            // Each pass writes at most the room left in the current file and rolls over as soon as
            // the file is full. With a limit of 100, 90 bytes already written and 25 to write, 10
            // go to this file and 15 to the next.
            int chunk = count;
            if (maxSize > 0L)
                chunk = (int) Math.min(count, maxSize - bytesWritten);
            file.write(bytes, offset, chunk);
            offset += chunk;
            count -= chunk;
            bytesWritten += chunk;
            if (maxSize > 0L && bytesWritten >= maxSize)
                openFile(fileName);
        }

    }

    public void flush()
            throws IOException {
        file.flush();
    }

    public void close()
            throws IOException {
        file.close();
    }

    public void write(int b) {
        // The single-byte write rolls over before writing, so a file left full by an earlier write
        // is replaced first.
        if (maxSize > 0L && bytesWritten >= maxSize)
            openFile(fileName);
        try {
            file.write(b);
        }
        catch (IOException ex) {
            throw new ObriLixException(3, String.valueOf((new StringBuffer("Cannot create file \"")).append(fileName).append("\".")));
        }
        bytesWritten++;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    /**
     * Opens the first file immediately, so a bad name or an existing file fails in the
     * constructor.
     */
    public RollingFileOutputStream(String name, long limit, boolean allowOverwrite) {
        file = null;
        overwrite = false;
        fileName = "";
        maxSize = 0L;
        bytesWritten = 0L;
        fileIndex = 0;
        maxSize = limit;
        fileName = name;
        overwrite = allowOverwrite;
        openFile(name);
    }
}
