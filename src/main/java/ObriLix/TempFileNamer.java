package ObriLix;

import java.io.File;
import java.io.IOException;

/**
 * Standard temporary file factory object that uses the thread hash code to figure out the name.
 */
public class TempFileNamer implements TempFileFactory
{
	/**
	 * Static counter shared by all instances; never used.
	 */
	static int id = 0;
	
    /**
     * Creates an empty temporary file, named after the current thread, that did not exist before.
     * 
     * @param baseDir The base directory for the temporary file.
     * @return The file just created.
     */
	public File createTempFile(String baseDir)
	{
		// The name comes from the thread hash code, so distinct threads usually get different
		// names.
		int tid = Thread.currentThread().hashCode();
		// Ensure base directory ends up in a slash, or a path error could occur.
		String dir = ensureDirectory(baseDir);
		File file = new File(dir + "ipw" + tid + "0.tmp");
		int suffix = 1;
		while (!createNew(file))
		{
			// Tries suffixes 0 to 9999 before giving up with error 285.
			if (suffix == 10000) throw new AuthException(285, "Could not create temporary file.");
			// Suffix digits are appended directly after tid, so different tid and suffix pairs can
			// make the same name.
			file = new File(dir + "ipw" + tid + "" + suffix + ".tmp");
			suffix++;
		}
		// The file is created here, so no other caller can take the same name before it is used.
		return file;
	}
	
	/**
	 * Creates the file if no file of that name exists; false if one does.
	 */
	private static boolean createNew(File file)
	{
		try
		{
			return file.createNewFile();
		}
		catch (IOException e)
		{
			throw new AuthException(e, 285, "Could not create temporary file.");
		}
	}
	
	/**
	 * Normalizes a directory name.
	 * 
	 * @param dir The directory in question, ending or intended to end with a slash.
	 * @return The input directory ending with a slash, or "" if empty or not existing.
	 */
	private String ensureDirectory(String dir)
	{
		// Ensure directory ends in slash.
		if (dir != null && dir.length() > 0)
		{ 
			// Only "/" is added; a name ending in a backslash still gets a "/" appended.
			if (!dir.endsWith("/")) dir += "/"; 
		}
		else return "";
		// Ensure directory exists.
		if (new File(dir).exists()) return dir;
		else return "";
	}
}
