package ObriLix;

import java.io.File;
import java.io.IOException;

/**
 * Temporary file factory for JDK 1.4 and later, through File.createTempFile.
 */
public class DefaultTempFileCreator implements TempFileFactory
{
	/**
	 * Creates an empty "ipw*.tmp" file in baseDir, or in the system temporary directory when
	 * baseDir is empty or does not exist.
	 */
	public File createTempFile(String baseDir)
	{
		File dir = null;
		if (baseDir != null && baseDir.length() > 0 && new File(baseDir).isDirectory()) dir = new File(baseDir);
		try
		{
			return File.createTempFile("ipw", ".tmp", dir);
		}
		catch (IOException e)
		{
			throw new AuthException(e, 285, "Could not create temporary file.");
		}
	}
}
