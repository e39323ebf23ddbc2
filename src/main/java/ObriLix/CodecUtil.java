/*
 * Static helpers for byte arrays and text: null-to-empty defaults, clamped copies, packing
 * integers in either byte order, hex formatting, charset conversion, splitting on a set of
 * separator characters, and wrapping or unwrapping PEM blocks. The coding methods create a fresh
 * UrlEncoder2 for each call, and the Base64-named ones pass format 1. decode and encode return an
 * empty array when the engine throws ObriLixException. encodePem appends the marker lines and body
 * to a ByteBuilder3, and readPem searches a ByteBuilder3 for the markers before decoding what lies
 * between them. The class keeps no mutable state; the static block sets the two marker arrays
 * once.
 */
package ObriLix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 编解码基础工具类
 */
public class CodecUtil extends PlatformConstants {
	
	/** PEM证书的开始与结束标记 */
	static final byte[] pemBeginMarker, pemEndMarker;
	
	static {
		// ASCII码
		pemBeginMarker = toLatin1Bytes("-----BEGIN CERTIFICATE-----");
		pemEndMarker = toLatin1Bytes("-----END CERTIFICATE-----");
	}
	
	/**
	 * Gives callers "" in place of null, so they can call String methods on the result without a
	 * null check.
	 */
	public static String nullToEmpty(final String str) {
		return str == null ? "" : str;
	}
	
	public static byte[] nullToEmpty(final byte[] bytes) {
		return bytes == null ? PlatformConstants.EMPTY_BYTE_ARRAY : bytes;
	}
	
	/**
	 * 复制字节数组
	 * @param bytes		原始的字节数组
	 * @return			拷贝得到的字节数组，原始的数组为null时为空数组
	 */
	public static byte[] copyBytes(final byte[] bytes) {
		// Null gives PlatformConstants.EMPTY_BYTE_ARRAY; any other array is copied in full through
		// arraycopy.
		return bytes == null ? PlatformConstants.EMPTY_BYTE_ARRAY : arraycopy(bytes, 0, bytes.length);
	}
	
	/**
	 * 复制字节数组的一部分数据，越界的下标和长度会被截取到有效范围
	 * @param bytes		原始的字节数组
	 * @param from		起始下标
	 * @param len		字节长度
	 * @return			拷贝得到的字节数组，原始的数组为null时为空数组
	 */
	public static byte[] copyOfRange(final byte[] bytes, int from, int len) {
		if (bytes == null)
			return PlatformConstants.EMPTY_BYTE_ARRAY;
		// The start is clamped into 0..bytes.length, so from = -3 becomes 0 and from = 12 on a
		// 10-byte array becomes 10, which then leaves a length of 0.
		if (from < 0) {
			from = 0;
		}
		else if (from > bytes.length) {
			from = bytes.length;
		}
		if (len < 0) {
			len = 0;
		}
		// Cuts the length back to what is left after from: with 10 bytes, from 8 and len 5, from +
		// len is 13, so len becomes 2 and the copy holds bytes 8 and 9.
		if (from + len > bytes.length) {
			len = bytes.length - from;
		}
		return arraycopy(bytes, from, len);
	}
	
	private static byte[] arraycopy(final byte[] bytes, final int from, final int len) {
		final byte[] result = new byte[len];
		// Copies len bytes starting at from into the start of the new array; copyOfRange has
		// already clamped both values when it is the caller.
		NetUtil.copyArray(bytes, from, result, 0, len);
		return result;
	}
	
	/**
	 * 以模式1经编解码引擎转换字节数据
	 * @param bytes		原始字节数据
	 * @return			转换后的字节数据
	 */
	static byte[] decodeBase64(final byte[] bytes) {
		return decode(1, bytes);
	}
	
	/**
	 * 以模式1经编解码引擎转换字节数据（不分块）
	 * @param bytes		原始字节数据
	 * @return			转换后的字节数据
	 */
	static byte[] encodeBase64(final byte[] bytes) {
		return encodeBase64(bytes, 0, bytes.length);
	}
	
	static byte[] encodeBase64(final byte[] data, final int offset, final int length) {
		return encode(1, data, offset, length);
	}
	
	static byte[] decode(int format, final byte[] data) {
		return decode(format, data, 0, data.length);
	}
	
	static byte[] decode(int format, final byte[] data, final int offset, final int length) {
		// Any engine failure yields an empty array, not an exception.
		final UrlEncoder2 ce = new UrlEncoder2(null, new Object());
		ce.setProgressEnabled(false);
		// Only the slice from offset for length bytes is given to the engine, so a caller decoding
		// part of a larger buffer does not have to copy it first.
		ce.setEncodedData(data, offset, length);
		ce.setFormat(format);
		try {
			ce.decode();
		} catch (ObriLixException e) {
			return PlatformConstants.EMPTY_BYTE_ARRAY;
		}
		return ce.getDecodedData();
	}
	
	static String encodeToString(final int format, final String str) {
		return newString(encode(format, toBytes(str)));
	}
	
	/**
	 * 同encodeToString，但去掉结果中的换行
	 */
	static String encodeToLine(final int format, final String str) {
		// replaceAll removes every CR LF pair from the engine output; a CR or LF standing alone is
		// kept.
		return newString(encode(format, toBytes(str))).replaceAll("\r\n", "");
	}
	
	static byte[] encode(final int format, final byte[] data) {
		// Both shorter encode overloads pass lineEndings as false.
		return encode(format, data, 0, data.length, false);
	}
	
	static byte[] encode(final int format, final byte[] data, final int offset, final int length) {
		return encode(format, data, offset, length, false);
	}
	
	static byte[] encode(final int format, final byte[] data, final int offset, final int length, final boolean lineEndings) {
		final UrlEncoder2 ce = new UrlEncoder2(null, new Object());
		ce.setLineEndings(lineEndings);
		ce.setDecodedData(data, offset, length);
		ce.setFormat(format);
		try {
			ce.encode();
		} catch (ObriLixException e) {
			return PlatformConstants.EMPTY_BYTE_ARRAY;
		}
		return ce.getEncodedData();
	}
	
	/**
	 * Works for a byteLength of 1 to 4. The & 0xff keeps a negative byte from sign-extending into
	 * the higher bits. For bytes 01 02, little-endian gives 0x0201 and big-endian gives 0x0102.
	 */
	static int readInt(final byte[] data, int offset, int byteLength, final boolean littleEndian) {
		int value = 0;
		if (littleEndian) {
			for (int i = 0; i < byteLength; i++) {
				// 先读到的字节放在最低位（小字节序）
				value |= (data[offset++] & 0xff) << 8 * i;
			}
		} else {
			for (; byteLength-- > 0;) {
				// 先读到的字节放在最高位（大字节序）
				value <<= 8;
				value |= (data[offset++] & 0xff);
			}
		}
		return value;
	}
	
	static int readIntBigEndian(final byte[] data, final int offset, final int byteLength) {
		return readInt(data, offset, byteLength, false);
	}
	
	/**
	 * The first loop drops zero high-order bytes but always keeps at least one. The second loop
	 * writes the low byte first. So 0x0102 becomes [0x02, 0x01], 0 becomes [0x00], and any
	 * negative value takes all four bytes because its top bit is set.
	 */
	static byte[] intToMinimalBytes(int intValue) {
		int len = 4;
		int msb = 0xFF000000;
		for (; len > 1 && (msb & intValue) == 0; --len, msb >>>= 8) {}
		final byte[] bytes = new byte[len];
		for (int i = 0; i < len; ++i, intValue >>>= 8) {
			bytes[i] = (byte)(intValue);
		}
		return bytes;
	}
	
	/**
	 * Writes big-endian into min(length, 4) bytes and drops any higher bytes: 0x0102 with length 3
	 * gives [0x00, 0x01, 0x02], and 0x010203 with length 2 gives [0x02, 0x03]. A negative length
	 * makes the array allocation throw.
	 */
	static byte[] intToBytesOfLength(int intValue, int length) {
		int len = Math.min(length, 4);
		final byte[] result = new byte[len];
		for (int i = 0; i < len;) {
			result[len - i++ - 1] = (byte) (intValue & 0xff);
			intValue >>= 8;
		}
		return result;
	}
	
	/**
	 * Pads a single hex digit with a leading 0, so 5 gives "05". With more than two digits it
	 * keeps the first two, so 0x1AB gives "1A" and -1 ("FFFFFFFF") gives "FF". Any exception is
	 * rethrown as ObriLixException code 202.
	 */
	static String hexByte(final int intValue) {
		try {
			final String hex = toHex(intValue).toUpperCase();
			if (hex.length() > 2)
				return hex.substring(0, 2);
			else if (hex.length() < 2)
				return "0" + hex;
			else
				return hex;
		}
		catch (Exception e) {
			throw new ObriLixException(202, "Invalid argument.");
		}
	}
	
	static String toSpacedHex(final byte[] src) {
		return toHex(src, " ");
	}
	
	/**
	 * The separator goes only between bytes, never after the last one, so {0x0A, 0xFF} with " "
	 * gives "0A FF". Null gives "", and so does an empty array. Masking with 0xff keeps every byte
	 * to one or two hex digits.
	 */
	static String toHex(final byte[] src, final String seperator) {
		if (src == null)
			return "";
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < src.length; ++i) {
			sb.append(CodecUtil.hexByte(src[i] & 0xff));
			if (i < src.length - 1) {
				sb.append(seperator);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 读取PEM编码格式的证书，并还原为二进制DER编码数据
	 * @param bytes		PEM编码数据或其路径
	 * @return			解码后的数据
	 */
	public static byte[] readPemCertificate(final byte[] bytes) {
		// The input can be PEM text, a path to a PEM file, or DER bytes that already contain a
		// high-bit byte; readPem sorts out which.
		return readPem(bytes, "CERTIFICATE");
	}
	
	/**
	 * 对二进制DER编码数据做PEM编码，返回编码后的字节数据
	 * @param bytes		原始字节数据
	 * @return			编码后的字节数据
	 */
	static byte[] encodePemCertificate(final byte[] bytes) {
		return encodePem(bytes, "CERTIFICATE");
	}
	
	static byte[] encodePem(final byte[] bytes, final String type) {
		return encodePem(bytes, type, 5);
	}
	
	static byte[] encodePem(final byte[] bytes, final String type, final int dashNum) {
		return encodePem(bytes, type, dashNum, "");
	}
	
	static byte[] encodePem(final byte[] bytes, final String type, final int dashNum, final String remark) {
		return encodePem(bytes, type, dashNum, 72, remark);
	}
	
	/**
	 * Null or empty input gives an empty array. A remark that is not empty gets CR LF appended
	 * unless it already ends with one, so it sits on its own line between the BEGIN line and the
	 * body.
	 */
	static byte[] encodePem(final byte[] bytes, final String type, final int dashNum, final int lineLen, String remark) {
		if (bytes == null || bytes.length == 0) {
			return PlatformConstants.EMPTY_BYTE_ARRAY;
		}
		
		if (remark == null) {
			remark = "";
		}
		else if (remark.length() > 0 && !remark.endsWith("\r\n")) {
			remark += "\r\n";
		}
		
		// 根据需要的破折号个数构造字符串前后缀和中间的空格
		String prefix = "", mid = "";
		// dashNum dashes sit on each side and 5 - dashNum spaces pad inside them, so the marker
		// keeps its width: 5 gives "-----BEGIN X-----" and 3 gives "---  BEGIN X  ---". Above 5,
		// no spaces are added. The type is always uppercased.
		for (int i = 0; i < dashNum; ++i) {
			prefix += '-';
		}
		for (int i = dashNum; i < 5; ++i) {
			mid += ' ';
		}
		final byte[] begin = toLatin1Bytes(prefix + mid + "BEGIN " + type.toUpperCase() + mid + prefix + "\r\n");
		final byte[] end = toLatin1Bytes(prefix + mid + "END " + type.toUpperCase() + mid + prefix + "\r\n");
		
		byte[] srcBytes = bytes;
		// Only input with a byte of 0x80 or above in its first 5000 bytes is encoded with format 1
		// and the given line length; other input goes into the body as is.
		if (containsBinary(srcBytes)) {
			final UrlEncoder2 ce = new UrlEncoder2(null, new Object());
			ce.setDecodedData(srcBytes, 0, srcBytes.length);
			ce.setFormat(1);
			ce.setLineLength(lineLen);
			ce.encode();
			srcBytes = ce.getEncodedData();
		}
		
		// 若结尾没有换行则补上
		final byte[] crlf = ByteBuilder3.endsWith(srcBytes, PlatformConstants.CRLF_BYTES)
				? PlatformConstants.EMPTY_BYTE_ARRAY : PlatformConstants.CRLF_BYTES;
		
		// 构造结果
		return new ByteBuilder3().append(begin).append(remark).append(srcBytes).append(crlf).append(end).toByteArray();
	}
	
	/**
	 * 数据中是否含有非字符型数据
	 * @param bytes	待判断数据
	 * @return 含非字符型数据则返回true
	 */
	static boolean containsBinary(final byte[] bytes) {
		// Only the first 5000 bytes are scanned, and only bytes of 0x80 to 0xFF (negative as Java
		// bytes) count as binary, so control bytes such as 0x00 do not. An empty array gives
		// false.
		final int limit = Math.min(5000, bytes.length);
		for (int i = 0; i < limit; ++i) {
			if (bytes[i] < 0) {
				return true;
			}
		}
		return false;
	}
	
	static byte[] readPem(byte[] bytes, final String type) {
		if (bytes == null || bytes.length == 0) {
			return PlatformConstants.EMPTY_BYTE_ARRAY;
		}
		
		final byte[] prefix = toLatin1Bytes("-----BEGIN " + type.toUpperCase() + "-----"),
				suffix = toLatin1Bytes("-----END " + type.toUpperCase() + "-----");
		final ByteBuilder3 bb = new ByteBuilder3();
		bb.setContent(bytes);
		
		// 先定位证书开头
		int pos = bb.indexOf(prefix);
		// When no BEGIN marker is found, the input is read as a file path in the platform charset,
		// and an existing file's contents replace both bytes and the builder's content before the
		// marker is searched for again.
		if (pos == -1) {
			// 找不到开头，判断数据是不是PEM文件路径
			final File file = new File(newString(bytes));
			if (file.exists()) {
				// 是PEM文件路径，加载证书内容
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					bytes = new byte[(int) file.length()];
					int read = 0;
					// Reads until read returns 0 or less. Once offset reaches the file length, the
					// requested length is 0 and read returns 0, so the loop ends with the buffer
					// full or at end of stream.
					for (int offset = 0; (read = fis.read(bytes, offset, bytes.length - offset)) > 0;) {
						offset += read;
					}
					fis.close();
					bb.setContent(bytes);
				}
				catch (IOException e) {
					// Any IOException while reading the file gives an empty result rather than
					// propagating.
					return PlatformConstants.EMPTY_BYTE_ARRAY;
				}
			}
			
			// 再次找开头位置
			pos = bb.indexOf(prefix);
		}
		
		// 截取证书数据
		if (pos >= 0) {
			// Moves past the BEGIN marker. Without a marker the whole content from index 0 is
			// taken.
			pos += prefix.length;
		}
		else if (pos < 0) {
			pos = 0;
		}
		// The END marker is searched for only after the start. If it is missing, indexOf gives -1,
		// which is below pos, so everything up to the end of bytes is taken.
		int epos = bb.indexOf(suffix, pos);
		if (epos < pos) {
			epos = bytes.length;
		}
		
		// copyOfRange clamps the range, so an out-of-range end cannot throw here.
		byte[] decoded = CodecUtil.copyOfRange(bytes, pos, epos - pos);
		
		// 解码证书数据
		if (!containsBinary(decoded)) {
			decoded = CodecUtil.decodeBase64(decoded);
		}
		
		return decoded;
	}
	
	/**
	 * 判断两个PEM证书数据的内容是否相等
	 * @param cert1			第一个证书数据
	 * @param cert2			第二个证书数据
	 * @return				证书cert1和cert2解码后的内容相等则返回true，
	 * 						否则返回false
	 */
	static boolean certificateEquals(final byte[] cert1, final byte[] cert2) {
		// Both sides go through readPemCertificate, so PEM text, a PEM file path or raw DER can be
		// compared with each other. Two inputs that both decode to an empty array compare equal.
		final byte[] b1 = readPemCertificate(cert1), b2 = readPemCertificate(cert2);
		return ByteBuilder3.contentEquals(b1, b2);
	}
	
	/**
	 * 判断两个字节数组的内容是否相等
	 * @param b1	字节数据1
	 * @param b2	字节数据2
	 * @return 内容相等则返回true
	 */
	static boolean bytesEqual(final byte[] b1, final byte[] b2) {
		// Unlike ByteBuilder3.contentEquals, two null arrays count as equal here; one null against
		// a non-null array is false.
		if (b1 == null && b2 == null) {
			return true;
		}
		if (b1 == null || b2 == null || b1.length != b2.length) {
			return false;
		}
		for (int i = 0; i < b1.length; ++i) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 获取字符串中任一分隔符分隔的子字符串
	 * @param str			待分割的字符串
	 * @param tokens		分隔符
	 * @param trim			是否需要去掉头尾的空格
	 * @param keepEmpty		是否保留空白子字符串
	 * @return				分割结果
	 */
	public static String[] split(final String str, final String tokens, final boolean trim, final boolean keepEmpty) {
		// Each character of tokens is its own separator, so ",;" splits on either character. A
		// null or empty str gives an empty array, and a null tokens throws.
		if (str == null || str.length() == 0)
			return new String[0];
		
		final char[] chars = str.toCharArray();
		final char[] seperators = tokens.toCharArray();
		final Vector result = new Vector();
		int first = 0;
		for (int i = 0; i < chars.length; ++i) {
			for (int j = 0; j < seperators.length; ++j) {
				if (chars[i] == seperators[j]) {
					int f = first, e = i;
					// 去掉前后的空格
					if (trim) {
						// Trimming moves f forward and e back over whitespace, and never past each
						// other.
						for (; f < e && Character.isWhitespace(chars[f]); ++f) {}
						for (; f < e && Character.isWhitespace(chars[e - 1]); --e) {}
					}
					first = i + 1;
					
					// 跳过空白子字符串
					if (f == e && !keepEmpty) {
						// Empty pieces are skipped unless keepEmpty is set; first has already
						// moved past the separator.
						break;
					}
					result.add(str.substring(f, e));
					break;
				}
			}
		}
		
		// The last segment is trimmed and kept or dropped like the others. For example, "a,,b,"
		// splits to [a, b] when keepEmpty is false and to [a, , b, ] when it is true.
		final String last = trim ? str.substring(first).strip() : str.substring(first);
		if (last.length() > 0 || keepEmpty) {
			// 最后一段
			result.add(last);
		}
		
		// Copies the Vector into a String array in the order the pieces were found.
		return (String[])result.toArray(new String[0]);
	}
	
	/**
	 * 获取字符串中任一分隔符分隔的子字符串
	 * @param str			待分割的字符串
	 * @param tokens		分隔符
	 * @param trim			是否需要去掉头尾的空格
	 * @return				分割结果
	 */
	public static String[] split(String str, String tokens, boolean trim) {
		return split(str, tokens, trim, false);
	}
	
	/**
	 * 根据特定的字符编码把字节数组转换为字符串
	 * @param bytes		字节数组
	 * @param off		字节数组的偏移位置
	 * @param len		需要转换的字节个数
	 * @param charset	需要转换到的字符编码，为空或无效则为ISO-8859-1
	 * @return			指定字符编码的字符串
	 */
	static String newString(final byte[] bytes, final int off, final int len, final String charset) {
		// A length of 0 returns "" before any charset lookup. A null or empty charset, or one
		// whose lookup throws, falls back to ISO-8859-1.
		if (len == 0) {
			return "";
		}
		try {
			if (charset != null && charset.length() > 0) {
				return new String(bytes, off, len, charset);
			}
		} catch (Exception e) {
		}
		return toLatin1String(bytes, off, len);
	}

	/**
	 * 根据特定的字符编码把字节数组转换为字符串
	 * @param bytes		字节数组
	 * @param charset	需要转换到的字符编码，为空或无效则为ISO-8859-1
	 * @return			指定字符编码的字符串
	 */
	static String newString(final byte[] bytes, final String charset) {
		return newString(bytes, 0, bytes.length, charset);
	}

	/**
	 * 根据默认字符编码把字节数组转换为字符串
	 * @param bytes		字节数组
	 * @return			转换得到的字符串
	 */
	static String newString(final byte[] bytes) {
		// Uses the platform default charset, unlike the four-argument overload, which falls back
		// to ISO-8859-1.
		return new String(bytes);
	}
	
	static String newString(final byte[] bytes, final int off, final int len) {
		return new String(bytes, off, len);
	}
	
	static String bytesToString(final byte[] bytes, final int off, final int len) {
		return newString(bytes, off, len);
	}
	
	/**
	 * 按ISO-8859-1编码把字节数组转换为字符串
	 * @param bytes		字节数组
	 * @return			转换得到的字符串
	 */
	static String toLatin1String(final byte[] bytes) {
		try {
			return new String(bytes, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}
	
	static String toLatin1String(final byte[] bytes, final int off, final int len) {
		try {
			return new String(bytes, off, len, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes, off, len);
		}
	}
	
	/**
	 * A null or empty charset uses the platform default. An unknown charset, or a null str that
	 * throws inside the try, is rethrown wrapped in ObriLixException.
	 */
	static byte[] toBytes(final String str, final String charset) {
		try {
			if (charset == null || charset.length() == 0)
				return str.getBytes();
			return str.getBytes(charset);
		} catch (Exception e) {
			throw new ObriLixException(e);
		}
	}
	
	static byte[] toBytes(final String str) {
		return str.getBytes();
	}
	
	/**
	 * 字符（二进制字节）编码方式为ISO-8859-1时才不会因为utf-8/gb2312/gbk/gb2313/
	 * gb18030编码导致原始字节与new String(new String(bytes).bytes)返回的字节不一致
	 */
	static byte[] toLatin1Bytes(String str) {
		// Each char below 256 maps to one byte of the same value; chars that cannot be mapped
		// become '?'.
		try {
			return str.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return str.getBytes();
		}
	}
	
	/**
	 * 转换为十六进制形式
	 * @param i 任意整型数
	 * @return i的十六进制形式，不带0X前缀
	 */
	static String toHex(final int i) {
		return Integer.toHexString(i);
	}
	
	static long parseHexInt(String s) {
		// Up to eight hex digits, read unsigned: "FFFFFFFF" gives 0xFFFFFFFFL.
		return Integer.toUnsignedLong(Integer.parseUnsignedInt(s, 16));
	}
	
	static long parseHexLong(String s) {
		// Parses as a signed long, so "-1" works, but "FFFFFFFFFFFFFFFF" exceeds Long.MAX_VALUE
		// and throws NumberFormatException.
		return Long.parseLong(s, 16);
	}
	
	/**
	 * 比较两个字符串是否相等（不考虑大小写）
	 * @param s1 字符串1
	 * @param s2 字符串2
	 */
	public static boolean equalsIgnoreCaseString(final String s1, final String s2) {
		// A null s1 throws NullPointerException; a null s2 just gives false.
		return s1.equalsIgnoreCase(s2);
	}
	
	/**
	 * 把长整数按大字节序转换为字节后格式化为字符串
	 * @param value		长整数
	 * @param size		数值字节数
	 * @param toUpperCase		是否转换为大写字符串
	 * @return			转换得到的字符串
	 * @see #writeBigEndian(long, byte[], int, int)
	 */
	static String longToString(final long value, final int size, final boolean toUpperCase) {
		// The value is first cut to its low size bytes in big-endian order, and those bytes are
		// what encodeHex formats.
		return newString(UrlEncoder2.encodeHex(longToBytes(value, size), toUpperCase));
	}
	
	/**
	 * 把字节数组转换为大字节序整数
	 * @param bytes		字节数组
	 * @param offset	字节数组偏移下标
	 * @param size		字节数
	 * @return			整数值
	 * @see #writeBigEndian(long, byte[], int, int)
	 */
	public static long readBigEndianLong(final byte[] bytes, int offset, int size) {
		long result = 0;
		// Stops early at the end of the array: for {01, 02, 03} with offset 1 and size 4, it reads
		// 02 and 03 and gives 0x0203. A size over 8 shifts the earliest bytes out.
		for (; size > 0 && offset < bytes.length; --size) {
			result <<= 8;
			result |= (bytes[offset++] & 0xff);
		}
		return result;
	}
	
	/**
	 * 把字节数组转换为小字节序整数
	 * @param bytes		字节数组
	 * @param offset	字节数组偏移下标
	 * @param size		字节数
	 * @return			整数值
	 * @see #writeLittleEndian(long, byte[], int, int)
	 */
	public static long readLittleEndianLong(final byte[] bytes, int offset, int size) {
		long result = 0;
		// Reads from the last byte of the range back to offset: {01, 02, 03} with offset 0 and
		// size 2 gives 0x0201. If offset + size passes the end of the array on the first check,
		// nothing is read and the result is 0.
		for (; size > 0 && offset + size <= bytes.length; --size) {
			result <<= 8;
			result |= (bytes[offset + size - 1] & 0xff);
		}
		return result;
	}
	
	/**
	 * 把长整数转换为字节数组，大字节序（高字节在前）
	 * @param value		长整数
	 * @param size		数值字节数
	 * @return			字节数组
	 */
	public static byte[] longToBytes(final long value, final int size) {
		// A negative size makes the array allocation throw.
		final byte[] bytes = new byte[size];
		writeBigEndian(value, bytes, 0, size);
		return bytes;
	}
	
	/**
	 * 把长整数写入字节数组，大字节序（高字节在前）
	 * @param value		长整数
	 * @param bytes		字节数组
	 * @param offset	字节数组偏移下标
	 * @param size		数值字节数
	 */
	public static void writeBigEndian(long value, final byte[] bytes, final int offset, final int size) {
		// Fills from the last index backwards: 0x0102 with size 3 gives {00, 01, 02}. The
		// arithmetic >> means positions beyond 8 bytes get 0xFF for a negative value and 0x00
		// otherwise.
		for (int i = offset + size - 1; i >= offset; --i) {
			bytes[i] = (byte) (value & 0xff);
			value >>= 8;
		}
	}
	
	/**
	 * 把长整数写入字节数组，小字节序（低字节在前）
	 * @param value		长整数
	 * @param bytes		字节数组
	 * @param offset	字节数组偏移下标
	 * @param size		数值字节数
	 */
	public static void writeLittleEndian(long value, final byte[] bytes, final int offset, final int size) {
		// Writes the low byte first: 0x0102 with size 3 gives {02, 01, 00}.
		for (int i = offset, e = offset + size; i < e; ++i) {
			bytes[i] = (byte) (value & 0xff);
			value >>= 8;
		}
	}
}
