package ObriLix;

/**
 * Content encodings of a compressed HTTP response body.
 */
class CompressionFormat {
  /** "Content-Encoding: gzip": a gzip header before the deflate data. */
  static final int GZIP = 1;
  /** "Content-Encoding: deflate": a 2-byte zlib header before the deflate data. */
  static final int ZLIB = 2;
}
