/*
 * Shared byte and string constants for line and field delimiters, plus platform details read from
 * system properties when the class loads.
 */
package ObriLix;

import java.io.File;

public class PlatformConstants {
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final char[] EMPTY_CHAR_ARRAY = new char[0];
  public static final byte[] CR_BYTES = {0x0D};
  public static final byte[] LF_BYTES = {0x0A};
  public static final byte[] SPACE_BYTES = {' '};
  public static final byte[] TAB_BYTES = {'\t'};
  public static final byte[] CRLF_BYTES = {0x0D, 0x0A};
  public static final byte[] CRLF_CRLF_BYTES = {0x0D, 0x0A, 0x0D, 0x0A};
  public static final String FILE_SEPARATOR_STR = File.separator;
  public static final String LINE_SEPARATOR = lineSeparator();
  public static final byte[] LINE_SEPARATOR_BYTES = CodecUtil.toBytes(LINE_SEPARATOR);
  public static final String JAVA_VERSION_TAG = jdkVersionTag();

  public static String lineSeparator() {
    // When the property is not set, "\r\n" is used.
    return System.getProperty("line.separator", "\r\n");
  }

  public static String platformName() {
    return "Java";
  }

  public static String jdkVersionTag() {
    String version = System.getProperty("java.version", "1.1");
    // Only the text after the first dot is kept: the default "1.1" gives "JDK1", and a value with
    // no dot, such as "11", is kept whole as "JDK11" because indexOf returns -1.
    return "JDK" + version.substring(version.indexOf(".") + 1);
  }
}
