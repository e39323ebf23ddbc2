package ObriLix;

abstract class CryptoProvider2 {
  /**
   * Used until setDefaultProvider installs another provider.
   */
  private static CryptoProvider2 defaultProvider = new CryptoProvider3();

  public static Object newInstance(Class type) throws IllegalAccessException, InstantiationException
  {
    return type.newInstance();
  }

  /**
   * Set the default crypto provider.
   *
   * @param useDefault ignored; the built-in provider is always used.
   */
  public static void setDefaultProvider(boolean useDefault)
  {
    // The flag only reaches createProvider, which ignores it, so this always installs a new
    // CryptoProvider3.
    setDefaultProvider(createProvider(useDefault));
  }

  /**
   * Set the default crypto provider.
   *
   * @param o the crypto provider to use by default, or the class name of one.
   */
  public static void setDefaultProvider(Object o)
  {
    // Any other argument type, including null, leaves the current default unchanged.
    if (o instanceof CryptoProvider2) {
      defaultProvider = (CryptoProvider2)o;
    } else if (o instanceof String) {
      String s = (String)o;
      // An empty string or the built-in provider's name selects CryptoProvider3; any other string
      // is used as a class name.
      if (s==null || s.length()==0 || CodecUtil.equalsIgnoreCaseString(s,"/n software Default Crypto Provider")) {
        defaultProvider = new CryptoProvider3();
      } else {
        try {
          defaultProvider = new ReflectiveFactory(s);
        } catch (Exception e) {
          // Any failure to build the named provider is rethrown as AuthException code 202, and the
          // previous default stays in place.
          throw new AuthException(e, 202, "Could not set default crypto provider: "+AuthException.messageOf(e));
        }
      }
    }    
  }

  public static CryptoProvider2 getDefaultProvider()
  {
    return defaultProvider;
  }

  /**
   * Create a crypto provider.
   *
   * @param useDefault ignored; the built-in provider is always created.
   */
  public static CryptoProvider2 createProvider(boolean useDefault)
  {
    return new CryptoProvider3();
  }

  public abstract String getName();

  public abstract Digest createHash(String algoName) throws CryptoProviderException;
}
