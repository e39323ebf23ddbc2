package ObriLix;

import java.io.File;

/**
 * Makes the file that a part is read into when it is saved to disk.
 */
public interface TempFileFactory
{
	public File createTempFile(String baseDir);
}
