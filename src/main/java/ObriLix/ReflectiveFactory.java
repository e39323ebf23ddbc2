/*
 * Loads a provider class by name, instantiates it, and obtains hash objects by reflectively
 * calling its public getHashAlgorithm method with the algorithm name. Failures in the reflective
 * calls surface as CryptoProviderException, with a message naming the method or the algorithm.
 */
package ObriLix;

import java.lang.reflect.Method;

class ReflectiveFactory extends CryptoProvider2 {

  private String className = "";
  private Object target = null;

  // Invokes a reflective method by name, with a specified argument list.
  private static Object invokeMethod(Object target, String methodName, Object[] argList)
      throws CryptoProviderException {
    try {
      // Build parameter list for method argument types.
      Class[] typeList = new Class[0];
      if (argList != null) {
        typeList = new Class[argList.length];
        for (int i = 0; i < argList.length; i++) {
          typeList[i] = argList[i].getClass();
        }
      }

      // Call requested method reflectively.
      Method method = target.getClass().getMethod(methodName, typeList);
      return method.invoke(target, argList);
    }
    catch (Exception exception) {
      String text = "Could not call method \"" + methodName + "\": method does not exist.";
      throw new CryptoProviderException(text);
    }
  }

  // Calls a named factory method with a single name argument.
  private static Object createInstance(Object target, String methodName, String name, String addendum)
      throws CryptoProviderException {
    try {
      return ReflectiveFactory.invokeMethod(target, methodName, new Object[] { name });
    }
    catch (Exception exception) {
      String message = "Could not create instance of " + addendum + " \"" + name + "\": "
          + HttpIOException.messageOf(exception);
      throw new CryptoProviderException(message);
    }
  }

  public ReflectiveFactory(String providerClassName) throws ClassNotFoundException, IllegalAccessException,
      InstantiationException {
    // A class that cannot be found propagates to the caller as ClassNotFoundException.
    Class providerClass = Class.forName(providerClassName);
    target = CryptoProvider2.newInstance(providerClass);
    className = providerClassName;
  }

  public String getName() {
    return className;
  }

  public Digest createHash(String algorithmName) throws CryptoProviderException {
    return (Digest) ReflectiveFactory.createInstance(target, "getHashAlgorithm", algorithmName, "hash algorithm");
  }

}
