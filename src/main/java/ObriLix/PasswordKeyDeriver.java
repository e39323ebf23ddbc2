/*
 * Derives key and IV bytes from a password and salt by repeated hashing with the HashAlgorithm
 * named by algorithm, which is MD5 here. deriveInto sizes one buffer to cover both arrays, fills
 * it through deriveBytes, then splits it with the key first. Each round of deriveBytes hashes the
 * previous round's output, the password and the salt, then rehashes that result count minus one
 * times and appends it. Rounds repeat until size bytes exist.
 */
package ObriLix;

public class PasswordKeyDeriver {
	
	private static byte[] EMPTY_BYTES = new byte[0];
	private String algorithm = "MD5";
	private String password = "";
	private byte[] salt = new byte[0];
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setSalt(byte[] salt) {
		this.salt = salt;
	}
	
	
	public void deriveInto(int count, byte[] key, byte[] iv, boolean reverse) throws CryptoException, CloneNotSupportedException
    {
		int length = 0;
		if(key != null)
			length += key.length;
		if(iv != null)
			length += iv.length;
        // Example: a 24-byte key and an 8-byte iv ask for 32 bytes. With 16 bytes per round, as
        // MD5 gives, that takes two rounds, and bytes 24 to 31 go to iv.
        byte[] buf = deriveBytes(count, algorithm, password, salt, length, reverse);

        int offset = 0;
        if(key != null) {
        	System.arraycopy(buf, offset, key, 0, key.length);
        	offset += key.length;
        }
        if(iv != null) {
        	System.arraycopy(buf, offset, iv, 0, iv.length);
        	offset += iv.length;        
        }

    }
	
	public static byte[] deriveBytes(int count, String algorithm, String password, byte[] salt, int size, boolean reverse) 
		throws CryptoException, CloneNotSupportedException
    {
        HashAlgorithm h = HashAlgorithm.create(algorithm);
        
        if(password == null)
        	password = "";
        
        byte[] pwd = password.length() == 0 ? EMPTY_BYTES : CodecUtil.toBytes(password);
        if(salt == null)
        	salt = EMPTY_BYTES;
        byte[] data = new byte[size];

        
        byte[] state = EMPTY_BYTES;
        for(int p = 0, offset=0, index = 0; index < data.length; p++)
        {
            h.reset();

            // reverse decides whether the previous round's output is hashed before the password
            // (false) or after it (true). In the first round that output is empty.
            if(!reverse)
            {
                h.processBlock(state, 0, state.length, state, 0);
            }

            h.processBlock(pwd, 0, pwd.length, pwd, 0);

            if(reverse)
            {
                h.processBlock(state, 0, state.length, state, 0);
            }

            h.update(salt, 0, salt.length);

            state = Base64Utils.getHash(h);

            // A count of 1 or less adds no extra hashing.
            for(int i = 1; i < count; i++)
            {
                h.reset();
                state = h.digest(state);
            }

            // Only the bytes still needed are taken from this round, and the rest is dropped.
            while(offset < state.length && index < data.length){
            	data[index++] = state[offset++];
            }
            
            offset = 0;
        }

        return data;
    }

}
