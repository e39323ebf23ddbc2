package ObriLix;

/**
 * 字节数组构造器，
 * 主要用于有大量字节数组拼接的场合
 */
class ByteBuilder3 {
	
	/**
	 * Starts at 256 bytes; size, not buffer.length, marks the end of valid data.
	 */
	private byte[] buffer = new byte[256];
	private int size;
	private String charsetName;
	/**
	 * -1 means no fixed size; otherwise reset() reallocates the buffer to exactly this length.
	 */
	private int fixedSize = -1;
	
	
	/**
	 * 切换为另一种字符编码
	 * @param charsetName	字符编码
	 * @return	对象自身
	 */
	ByteBuilder3 withCharset(final String charsetName) {
		this.charsetName = charsetName;
		return this;
	}
	
	/**
	 * 重置其中存储的字节数据
	 */
	void reset() {
		this.size = 0;
		if (this.fixedSize != -1 && this.buffer.length != this.fixedSize) {
			this.buffer = new byte[this.fixedSize];
		}
	}
	
	/**
	 * 设置其中存储的字节数据的内容
	 * @param src		数据来源
	 * @param offset	起始下标
	 * @param count		拷贝的字节数
	 * @return			对象自身
	 */
	ByteBuilder3 setContent(final byte[] src, final int offset, final int count) {
		// Reuses the buffer only when it is strictly longer than count; otherwise it takes a fresh
		// copy. CodecUtil.copyOfRange clamps the range, so size may then exceed the actual copied
		// length if src is short.
		if (this.buffer != null && this.buffer.length > count) {
			System.arraycopy(src, offset, this.buffer, 0, count);
		} else {
			this.buffer = CodecUtil.copyOfRange(src, offset, count);
		}
		this.size = count;
		return this;
	}
	
	/**
	 * 设置其中存储的字节数据的内容
	 * @param src		数据来源
	 * @param count		拷贝的字节数
	 * @return			对象自身
	 */
	ByteBuilder3 setContent(final byte[] src, final int count) {
		return this.setContent(src, 0, count);
	}
	
	/**
	 * 设置其中存储的字节数据的内容
	 * @param src		数据来源
	 * @return			对象自身
	 */
	ByteBuilder3 setContent(final byte[] src) {
		return this.setContent(src, src.length);
	}
	
	/**
	 * 设置为字符串包含的字节数据
	 * @param str		字符串
	 * @return			对象自身
	 */
	ByteBuilder3 setString(final String str) {
		return this.setContent(CodecUtil.toBytes(str, this.charsetName));
	}
	
	/**
	 * 内容为空时设置内容，否则追加
	 * @param newBytes	要设置或追加的字节
	 * @return			对象自身
	 */
	ByteBuilder3 update(final byte[] newBytes) {
		// On an empty builder this replaces the buffer content, otherwise it appends.
		return this.size == 0 ? this.setContent(newBytes) : this.append(newBytes);
	}
	
	/**
	 * 内容为空时设置内容，否则追加
	 * @param src		数据来源
	 * @param begin		起始下标
	 * @param end		结束下标
	 * @return			对象自身
	 */
	ByteBuilder3 update(final byte[] src, final int begin, final int end) {
		// end is exclusive, so setContent gets the length end - begin; append takes the bounds as
		// they are.
		return this.size == 0 ? this.setContent(src, begin, end - begin) : this.append(src, begin, end);
	}
	
	/**
	 * 追加字符串
	 * @param str		字符串
	 * @return			对象自身
	 */
	ByteBuilder3 append(final String str) {
		return this.append(CodecUtil.toBytes(str, this.charsetName));
	}
	
	/**
	 * 追加字节
	 * @param newBytes	扩展的字节
	 * @return			对象自身
	 */
	ByteBuilder3 append(final byte[] newBytes) {
		return this.append(newBytes, 0, newBytes.length);
	}
	
	/**
	 * 追加字节
	 * @param src		数据来源
	 * @param begin		起始下标（含）
	 * @param end		结束下标（不含）
	 * @return			对象自身
	 */
	ByteBuilder3 append(final byte[] src, final int begin, final int end) {
		// A null source is ignored and leaves the content unchanged.
		if (src != null) {
			final int copyLen = end - begin;
			this.ensureCapacity(copyLen);
			System.arraycopy(src, begin, this.buffer, this.size, copyLen);
			this.size += copyLen;
		}
		return this;
	}
	
	/**
	 * 把一个非负整型转换为其所需的最少字节数，并追加到其中
	 * @param value		非负整型值
	 * @return			对象自身
	 */
	ByteBuilder3 appendInt(final int value) {
		return this.append(CodecUtil.intToMinimalBytes(value));
	}
	
	/**
	 * 在特定位置删除一些字节
	 * @param start		起始下标（含）
	 * @param end		结束下标（不含）
	 * @return			对象自身
	 */
	ByteBuilder3 delete(final int start, final int end) {
		// Out-of-range or empty ranges are silently ignored. The tail [end, size) is shifted left
		// over the deleted bytes.
		if (start >= 0 && start < end && end <= this.size) {
			System.arraycopy(this.buffer, end, this.buffer, start, this.size - end);
			this.size -= end - start;
		}
		return this;
	}
	
	/**
	 * 确保缓存的容量足以容纳要存储的数据
	 * @param lengthToAppend	将要存储的字节个数
	 */
	private void ensureCapacity(final int lengthToAppend) {
		final int needLength = this.size + lengthToAppend;
		if (this.buffer.length < needLength) {
			// 字节缓存不足，扩容
			final byte[] bytes = new byte[needLength + needLength / 4];
			System.arraycopy(this.buffer, 0, bytes, 0, this.size);
			this.buffer = bytes;
		}
	}
	
	/**
	 * 字节数组a是否由b结尾
	 * @param a		字节数组
	 * @param b		字节数组
	 * @return		a是否由b结尾
	 */
	static boolean endsWith(final byte[] a, final byte[] b) {
		if (a.length < b.length) {
			return false;
		}
		for (int i = 1; i <= b.length; ++i) {
			if (a[a.length - i] != b[b.length - i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 在指定范围查找其中的子字节数组
	 * @param src		搜索的来源字节数组
	 * @param sub		要搜索的子字节数组
	 * @param begin		相对于父字节数组src的起始下标（含）
	 * @param end		相对于父字节数组src的终点下标（不含）
	 * @return			若找到，则为子字节数组相对于数组src的起始下标；
	 * 					否则为-1
	 */
	static int indexOf(final byte[] src, final byte[] sub, final int begin, final int end) {
		// The last index where sub can start is end - sub.length; maxStart is one past it, and the
		// loop uses it as its exclusive bound.
		final int maxStart = end - sub.length + 1;
		if (sub.length == 0 || maxStart < 0) {
			return -1;
		}
		final byte b0 = sub[0];
		for (int i = begin; i < maxStart; ++i) {
			if (src[i] == b0) {
				// 找到第一个字节
				int j = 1;
				for (; j < sub.length; ++j) {
					if (src[i + j] != sub[j]) {
						break;
					}
				}
				if (j >= sub.length) {
					// 找到要找的子字节数组
					return i;
				}
			}
		}
		// 没找到
		return -1;
	}
	
	/**
	 * 在其中搜索某字节数组
	 * @param sub		要搜索的字节数组
	 * @param begin		存储数据的起始下标（含）
	 * @return			搜索结果
	 */
	int indexOf(final byte[] sub, final int begin) {
		// Searches only up to size, so stale bytes past the end are never matched.
		return ByteBuilder3.indexOf(this.buffer, sub, begin, this.size);
	}
	
	/**
	 * 在其中搜索某字节数组
	 * @param sub		要搜索的字节数组
	 * @return			搜索结果
	 */
	int indexOf(final byte[] sub) {
		return this.indexOf(sub, 0);
	}
	
	/**
	 * 返回特定位置的一个字节
	 * @param pos	下标索引
	 * @return		结果
	 */
	byte byteAt(final int pos) {
		return this.buffer[pos];
	}
	
	/**
	 * 把其中存储的字节数据拷贝出来
	 * @return		字节数据数组
	 */
	byte[] toByteArray() {
		final byte[] result = new byte[this.size];
		System.arraycopy(this.buffer, 0, result, 0, this.size);
		return result;
	}
	
	/**
	 * 拷贝缓冲区的一部分数据出来
	 * @param begin		起始下标（含）
	 * @param end		结束下标（不含）
	 * @return			提取的字节数据
	 */
	byte[] subBytes(final int begin, final int end) {
		final byte[] result = new byte[end - begin];
		System.arraycopy(this.buffer, begin, result, 0, end - begin);
		return result;
	}
	
	/**
	 * 获取其中存储的字节数据的长度
	 * @return		存储的字节数据的长度
	 */
	int size() {
		return this.size;
	}
	
	/**
	 * 获取字节缓存的原始访问接口
	 * @return		记录字节的缓存
	 */
	byte[] getBuffer() {
		// Returns the live internal array, which may be longer than size; writes through it change
		// this builder.
		return this.buffer;
	}
	
	/**
	 * 两个字节数组的内容是否相等
	 * @param a		字节数组
	 * @param b		字节数组
	 * @return		字节数组a、b的内容是否相等
	 */
	static boolean contentEquals(final byte[] a, final byte[] b) {
		if (a == null || b == null || a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; ++i) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}
	
	public String toString() {
		// Decodes with the platform default charset, unlike toCharsetString.
		return CodecUtil.newString(this.buffer, 0, this.size);
	}
	
	public String toCharsetString() {
		return CodecUtil.newString(this.buffer, 0, this.size, this.charsetName);
	}
	
}
