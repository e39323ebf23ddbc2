package ObriLix;

/**
 * Calls user defined classes by name to provide the cryptography layer
 * through an external provider.
 */
class ReflectiveProvider extends CryptoProviderBase
{
  private String name;
  private Object provider;

  /**
   * Calls the named method by reflection; any failure is reported as a
   * missing method.
   */
  private static Object invokeMethod(Object target, String name, Object[] params)
    throws CryptoException
  {
    try
    {
      Class[] paramTypes = new Class[0];
      if (params != null)
      {
        paramTypes = new Class[params.length];
        for (int i = 0; i < params.length; i++)
        {
          paramTypes[i] = params[i].getClass();
        }
      }
      return target.getClass().getMethod(name, paramTypes).invoke(target, params);
    }
    catch (Exception e)
    {
      throw new CryptoException("Could not call method \"" + name + "\": " +
                                "method does not exist.");
    }
  }

  /**
   * Calls the method to create specific primitives through a provider class
   * and throws an exception if it's not supported or fails.
   */
  private static Object createInstance(Object provider, String getMethod, String name, String prim)
    throws CryptoException
  {
    try
    {
      return invokeMethod(provider, getMethod, new Object[] { name });
    }
    catch (Exception e)
    {
      throw new CryptoException("Could not create instance of " + prim + " \"" +
                                name + "\": " + ObriLixException.messageOf(e));
    }
  }

  /**
   * Creates a user-defined provider class.
   */
  public ReflectiveProvider(String className)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    name = "";
    provider = null;

    provider = CryptoProviderBase.newInstance(Class.forName(className));
    name = className;
  }

  public String getName()
  {
    return name;
  }

  public HashAlgorithm createHash(String alg) throws CryptoException
  {
    return (HashAlgorithm)createInstance(provider, "getHashAlgorithm", alg,
      "hash algorithm");
  }

  public ByteConsumer createRandom(String alg) throws CryptoException
  {
    return (ByteConsumer)createInstance(provider, "getRandomNumberGenerator",
      alg, "random number generator");
  }

  public BlockCipherBase2 createSymmetric(String alg) throws CryptoException
  {
    return (BlockCipherBase2)createInstance(provider, "getSymmetricAlgorithm",
      alg, "symmetric algorithm");
  }
}
