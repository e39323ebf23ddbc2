package ObriLix;

class TripleDesDecrypter extends BaseCipherOrMode {
    private int[] keyA = new int[32];
    private int[] keyB = new int[32];
    private int[] keyC = new int[32];

    TripleDesDecrypter(byte[] key, byte[] initVector,
                       int cipherMode, int keyType)
            throws CloneNotSupportedException {
        super(initVector, 8, 8, cipherMode, keyType);
        DesKeySchedule.buildKeySchedule(key, 0, keyA);
        DesKeySchedule.buildKeySchedule(key, 8, keyB);
        if (key.length == 24) {
            keyC = new int[32];
            DesKeySchedule.buildKeySchedule(key, 16, keyC);
        } else {
            keyC = keyA;
        }

        initialized = true;
        keySetUp = true;
    }

    protected void transform() {
        if (cipherMode == 4 ||
                cipherMode == 3) {
            BlockCipherHelper.encrypt(buffer, keyA, keyB, keyC);
        } else {
            BlockCipherHelper.decrypt(buffer, keyA, keyB, keyC);
        }
    }
}
