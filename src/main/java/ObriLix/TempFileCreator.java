package ObriLix;

/**
 * Temporary file factory for the JDK 1.2 and 1.3 levels; names files the same way as TempFileNamer.
 */
public class TempFileCreator extends TempFileNamer
{
}
