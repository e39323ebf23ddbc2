/*
 * Keeps one process-wide default crypto provider in a static field and lets callers replace it.
 * Subclasses supply a name and factories for hashes, random sources and symmetric ciphers.
 * getDefault returns whatever setDefault last installed, starting with a DefaultCryptoProvider.
 */
package ObriLix;

abstract class CryptoProviderBase {

	private static CryptoProviderBase defaultProvider = new DefaultCryptoProvider();

	public static Object newInstance(Class clazz) throws IllegalAccessException, InstantiationException {
		return clazz.newInstance();
	}

	public static void setDefault(boolean fipsMode) {
		setDefault(createDefault(fipsMode));
	}

	/**
	 * A provider instance is installed as is. Any other value that is not a string, null included,
	 * leaves the default unchanged.
	 */
	public static void setDefault(Object provider) {
		if (provider instanceof CryptoProviderBase) {
			defaultProvider = (CryptoProviderBase)provider;
		}
		else if (provider instanceof String) {
			String className = (String)provider;
			// An empty name, or either built-in name compared ignoring case, restores a fresh
			// DefaultCryptoProvider.
			if (className == null || className.length() == 0 || CodecUtil.equalsIgnoreCaseString(className, "/n software Default Crypto Provider")
					|| CodecUtil.equalsIgnoreCaseString(className, new DefaultCryptoProvider().getName())) {
				defaultProvider = new DefaultCryptoProvider();
			}
			else {
				try {
					// Any other string is used as a class name. If loading it fails, the
					// assignment never happens, so the previous default stays and the failure is
					// rethrown with code 202.
					defaultProvider = new ReflectiveProvider(className);
				}
				catch (Exception e) {
					throw new ObriLixException(e, 202, "Could not set default crypto provider: " + ObriLixException.messageOf(e));
				}
			}
		}
	}

	public static CryptoProviderBase getDefault() {
		return defaultProvider;
	}

	public abstract String getName();
	public abstract HashAlgorithm createHash(String algorithmName) throws CryptoException;
	public abstract ByteConsumer createRandom(String algorithmName) throws CryptoException;
	public abstract BlockCipherBase2 createSymmetric(String algorithmName) throws CryptoException;

	public static CryptoProviderBase createDefault(boolean fipsMode) {
		return new DefaultCryptoProvider();
	}
}
