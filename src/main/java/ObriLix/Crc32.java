package ObriLix;

/**
 * The CRC-32 checksum of yEnc (the zip CRC-32): update(int) adds one byte, getValue() gives the
 * checksum.
 */
class Crc32 extends java.util.zip.CRC32 {
}
