package ObriLix;

import java.io.File;
import java.util.Locale;

/**
 * Base class holding shared constants, configuration properties, pending
 * error state and the synchronization object.
 */

public class CryptoProvider {
  /** Public static final byte[] CryptoProvider.EMPTY_BYTES */
  public static final byte EMPTY_BYTES[] = new byte[0];
  /** Public static final char[] CryptoProvider.EMPTY_CHARS */
  public static final char EMPTY_CHARS[] = new char[0];
  /** Public static final byte[] CryptoProvider.CR_BYTE */
  public static final byte[] CR_BYTE = new byte[1];
  /** Public static final byte[] CryptoProvider.LF_BYTE */
  public static final byte[] LF_BYTE = new byte[1];
  /** Public static final byte[] CryptoProvider.CRLF_BYTES */
  public static final byte[] CRLF_BYTES = new byte[2];
  /** Public static final byte[] CryptoProvider.CRLF_CRLF_BYTES */
  public static final byte[] CRLF_CRLF_BYTES = new byte[4];
  /** Static final String CryptoProvider.LINE_SEPARATOR */
  public static final String LINE_SEPARATOR = System.getProperty(
      "line.separator", "\r\n");
  /** Static final byte[] CryptoProvider.LINE_SEPARATOR_BYTES */
  public static final byte[] LINE_SEPARATOR_BYTES = CodecUtil.toBytes(LINE_SEPARATOR);
  /** Static final String CryptoProvider.FILE_SEPARATOR */
  public static final String FILE_SEPARATOR = File.separator;
  /** Set to true to use the platform security API (JCE/JCA) */
  public static boolean usePlatformSecurity = true;
  /** Set to true to use only FIPS compliant security algorithms */
  public static boolean useFipsCompliantApi = false;

  static {
    // The platform security API is not used on Dalvik VMs.
    String vmName = System.getProperty("java.vm.name");
    // Only an exact, case-insensitive "Dalvik" VM name turns off the platform security API; a
    // missing property leaves it on.
    if (vmName != null && vmName.equalsIgnoreCase("Dalvik")) {
      usePlatformSecurity = false;
    }
    // Init for CRLF
    CR_BYTE[0] = 0x0D;
    LF_BYTE[0] = 0x0A;
    CRLF_BYTES[0] = 0x0D;
    CRLF_BYTES[1] = 0x0A;
    CRLF_CRLF_BYTES[0] = 0x0D;
    CRLF_CRLF_BYTES[1] = 0x0A;
    CRLF_CRLF_BYTES[2] = 0x0D;
    CRLF_CRLF_BYTES[3] = 0x0A;
  }

  /** Public CryptoProvider.autoClose member variable. */
  public boolean autoClose = false;
  /**
   * Hook for subclasses; receives true only when dispose runs on an object that is not yet closed.
   */
  public void onDispose(boolean disposing) {}

  /** Protected CryptoProvider.syncLock member variable. */
  protected java.lang.Object syncLock = null;

  /** Protected CryptoProvider.propertyTable member variable. */
  protected CharsetConfig propertyTable = new CharsetConfig(false);

  /** Protected CryptoProvider.pendingError member variable. */
  protected ObriLixException pendingError = null;

  /** Protected CryptoProvider.deferredError member variable. */
  protected ObriLixException deferredError = null;

  /** Protected CryptoProvider.closed member variable. */
  protected boolean closed = false;

  /**
   * Public CryptoProvider.dispose method. Calls onDispose, passing true only
   * while the object has not been closed yet, and marks it closed.
   */
  public void dispose() {
    try {
      // The finally block marks the object closed even if onDispose throws, so a second dispose
      // passes false.
      onDispose(!closed);
    } finally {
      closed = true;
    }
  }

  /**
   * Public overridable method CryptoProvider.onStateChanged
   * 
   * @param reloading
   *          A boolean.
   */
  public void onStateChanged(boolean reloading) {
  }

  /**
   * Public overridable method CryptoProvider.onError
   * 
   * @param code
   *          An int.
   * @param message
   *          A String.
   */
  public void onError(int code, String message) {
  }

  /**
   * Public void CryptoProvider.setCharsetMode
   * 
   * @param mode
   *          An int.
   */
  public void setCharsetMode(int mode) {
    propertyTable.setMode(mode);
  }

  /**
   * Public int CryptoProvider.getCharsetMode
   * 
   * @return An int.
   */
  public int getCharsetMode() {
    return propertyTable.getMode();
  }

  /**
   * Public void CryptoProvider.setEncoding
   * 
   * @param value
   *          A String.
   */
  public void setEncoding(String value) {
    propertyTable.setCharsetName(value);
  }

  /**
   * Public String CryptoProvider.getEncoding
   * 
   * @return A String.
   */
  public String getEncoding() {
    return propertyTable.getCharsetName();
  }

  @Override
  public void finalize() throws Throwable {
    // Disposal on collection passes true only if dispose was not already called explicitly.
    dispose();
    super.finalize();
  }

  /**
   * Public void CryptoProvider.setError
   * 
   * @param value
   *          An Exception.
   */
  public void setError(Exception value) {
    // A null value clears the pending error; a non-null value is ignored while an earlier error is
    // still pending, so the first error is kept.
    if (value == null) {
      pendingError = null;
    } else if (pendingError == null) {
      if (value instanceof ObriLixException) {
        pendingError = (ObriLixException) value;
      } else {
        // Other exception types are wrapped so callers always see an ObriLixException.
        pendingError = new ObriLixException(value);
      }
    }
  }

  /**
   * Protected void CryptoProvider.throwPendingErrors
   */
  protected void throwPendingErrors() {
    // Each error is cleared in finally before it propagates, so it is thrown only once. A pending
    // error is thrown ahead of a deferred one, and the deferred one waits for the next call.
    if (pendingError != null) {
      try {
        throw pendingError;
      } finally {
        pendingError = null;
      }
    }
    if (deferredError != null) {
      try {
        throw deferredError;
      } finally {
        deferredError = null;
      }
    }
  }

  /**
   * Protected String CryptoProvider.getConfigProperty
   * 
   * @param param
   *          A ParsedParameter.
   * @return A String.
   */
  protected String getConfigProperty(ParsedParameter param) {
    // A parameter without a value reads the setting; with a value it writes it and returns an
    // empty string. Names not listed here throw error 202.
    if (param.nameEquals("UsePlatformSecurityAPI")) {
      if (param.isValueless()) {
        return "" + usePlatformSecurity;
      } else {
        // The two security flags are static, so writing them here affects every instance.
        usePlatformSecurity = param.getBoolean();
      }
    } else if (param.nameEquals("UseFIPSCompliantAPI")) {
      if (param.isValueless()) {
        return "" + useFipsCompliantApi;
      } else {
        useFipsCompliantApi = param.getBoolean();
        // The FIPS flag is also pushed to CryptoProviderBase so the shared provider stays in step
        // with it.
        CryptoProviderBase.setDefault(useFipsCompliantApi);
      }
    } else if (param.nameEquals("CryptoProvider")) {
      if (param.isValueless()) {
        return CryptoProviderBase.getDefault().getName();
      } else {
        CryptoProviderBase.setDefault(param.getValue());
      }
    } else if (param.nameEquals("charset") || param.nameEquals("encoding")) {
      if (param.isValueless()) {
        return getEncoding();
      } else {
        setEncoding(param.getRawValue());
      }
    } else if (param.nameEquals("charsetmode")) {
      if (param.isValueless()) {
        return "" + getCharsetMode();
      } else {
        setCharsetMode(param.getInt());
      }
    } else {
      throw new ObriLixException(202, "Unknown config property name \""
              + param.getName() + "\".");
    }
    return "";
  }

  /**
 * Public String CryptoProvider.getConfig
 *
 * @param name A String.
 * @return A String.
 */
  public String getConfig(String name) {
    // The name string is parsed into a ParsedParameter, so a value given with it sets the property
    // instead of reading it.
    return getConfigProperty(new ParsedParameter(name));
  }

  /**
   * Protected CryptoProvider.CryptoProvider method.
   */
  protected CryptoProvider(Object syncObj) {
    super();
    setLock(syncObj);
    // The lock is set before the charset mode, so a null sync object throws before any other setup
    // runs.
    setCharsetMode(detectLocaleMode());
  }

  /**
   * Public void CryptoProvider.setLock
   * 
   * @param value
   *          An Object.
   */
  public void setLock(Object value) {
    // A null lock is rejected with error 202, so syncLock stays non-null once it has been set.
    if (value == null) {
      throw new ObriLixException(202,
          "Synchronization object cannot be null.");
    }
    syncLock = value;
  }

  /**
   * Public void CryptoProvider.reportError
   * 
   * @param ex
   *          An ObriLixException.
   */
  public void reportError(ObriLixException ex) {
    if (ex != null) {
      onError(ex.getErrorCode(), ex.getMessage());
    } else {
      // A null exception is reported as code 0 with the message "OK".
      onError(0, "OK");
    }
  }

  /**
   * Protected int CryptoProvider.detectLocaleMode
   * 
   * @return An int.
   */
  protected int detectLocaleMode() {
    Locale locale = Locale.getDefault();
    // Japanese locales select mode 1; every other locale selects mode 0.
    if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
      return 1;
    }
    return 0;
  }
}
