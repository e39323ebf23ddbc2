package ObriLix;

/**
 * Block cipher with 8-byte blocks and an 8-byte key; each block step runs DesCipher.encryptBlock
 * with a 32-word key schedule that the constructor expands once.
 */
class WordBlockCipher extends CipherBlockMode {

  private int[] keySchedule = new int[32];

  WordBlockCipher(byte[] key, byte[] iv, int cipherMode, int padding)
      throws CloneNotSupportedException {
    super(iv, 8, 8, cipherMode, padding);
    DesCipher.expandKey(key, 0, keySchedule);
    decryptMode = true;
    finalized = true;
  }

  @Override
  protected void encryptBlock() {
    // A block is 8 bytes.
    DesCipher.encryptBlock(buffer, keySchedule);
  }
}
