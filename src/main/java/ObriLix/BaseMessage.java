/*
 * Decides once, when the class loads, whether the AWT event queue class can be loaded and maps the
 * java.version property to a level from 1 to 7. It then uses that level to choose the shared
 * temp-file factory. Each instance holds settings for the absolute timeout, master thread use,
 * event synchronization, GUI availability, a custom event queue and a record file. handleProperty
 * reads or writes these settings by name. The interrupt path marks the object as interrupted,
 * records an error and wakes every thread waiting on syncLock.
 */
package ObriLix;

public class BaseMessage
  extends CryptoProvider {
  private static boolean awtAvailable = true;

  static final String[] levelNames = {
    "CLIENT", "SERVER", "INFO"
  };

  /**
   * Null only until the static block ends; selectTempFileFactory then replaces it.
   */
  protected static TempFileFactory tempFileFactory = null;

  protected static int jdkVersion = 1;


  static {
    try {
      // Class.forName either returns a non-null Class or throws, so the flag is true exactly when
      // the class loads.
      awtAvailable = Class.forName("java.awt.EventQueue") != null;
    }

    catch (ClassNotFoundException e) {
      awtAvailable = false;
    }

    // An absent property falls back to "1.1", which is below "1.2" and so gives level 1.
    String version = System.getProperty("java.version", "1.1");

    // Level 5 is used when the version reads "0" on the Dalvik VM.
    if (version.equals("0") &&
          System.getProperty("java.vm.name").equals("Dalvik")) {
      jdkVersion = 5;
    }

    else if (version.compareTo("1.2") < 0) {
      jdkVersion = 1;
    }

    else if (version.compareTo("1.3") < 0) {
      jdkVersion = 2;
    }

    else if (version.compareTo("1.4") < 0) {
      jdkVersion = 3;
    }

    else if (version.compareTo("1.5") < 0) {
      jdkVersion = 4;
    }

    else if (version.compareTo("1.6") < 0) {
      jdkVersion = 5;
    }

    else if (version.compareTo("1.7") < 0) {
      jdkVersion = 6;
    }

    else if (version.compareTo("1.8") < 0) {
      jdkVersion = 7;
    }

    else {
      jdkVersion = 7;
    }

    // The level passed is jdkVersion itself, so isSimulatable's level <= jdkVersion check always
    // passes here.
    selectTempFileFactory(jdkVersion);
  }


  static int getJdkVersion() {
    return jdkVersion;
  }


  private static boolean isSimulatable(int level) {
    // A level above the detected one is rejected, and a message naming both versions goes to
    // System.err.
    boolean result = level <= jdkVersion;

    if (!result) {
      java.lang.System.err.println("Cannot simulate JDK " + level +
                                       ". Current JDK is " +
                                       System.getProperty("java.version",
        "unknown") + ".");
    }

    return result;
  }


  /**
   * The factory is picked by level: below 2 TempFileNamer, 2 to 3 TempFileCreator, 4 and up
   * DefaultTempFileCreator. tempFileFactory stays unchanged when the level is not simulatable.
   */
  private static void selectTempFileFactory(int level) {
    if (isSimulatable(level)) {
      if (level < 2) {
        tempFileFactory = new TempFileNamer();
      }

      else if (level < 4) {
        tempFileFactory = new TempFileCreator();
      }

      else {
        tempFileFactory = new DefaultTempFileCreator();
      }
    }
  }


  protected PlaceholderHolder eventHandler = null;

  protected int mode = 0;

  protected long startTime = 0;

  protected boolean absoluteTimeout = false;

  /**
   * Holds 1 after TimeoutInMilliseconds is set to true and 1000 after it is set to false.
   */
  protected int timeoutValue = 1000;

  protected Thread masterThread = null;

  private java.util.Vector pendingEvents = new java.util.Vector();

  protected boolean synchronizeEvents = false;

  private boolean useMasterThread = true;

  private boolean guiAvailable = false;

  private boolean customEventQueue = true;

  private String recordFile = "";

  private java.io.FileOutputStream recordStream = null;

  protected boolean interrupted = false;


  BaseMessage(Object syncObj) {
    super(syncObj);

    try {
      setGuiAvailable(awtAvailable);

      // Level 7 covers every version from 1.7 on, so the custom event queue starts off there and
      // stays on for lower levels.
      if (getJdkVersion() >= 7) {
        customEventQueue = false;
      }
    }

    catch (HttpIOException e) {}
  }


  protected void setUseMasterThread(boolean value) {
    useMasterThread = value;
  }


  protected boolean getUseMasterThread() {
    return useMasterThread;
  }


  protected void setSynchronizeEvents(boolean value) {
    synchronizeEvents = value;
  }


  protected boolean getSynchronizeEvents() {
    return synchronizeEvents;
  }


  /**
   * For each known name, a setting with no value returns the current value as a String. A setting
   * with a value changes it and returns "". Any other name goes to the superclass.
   */
  protected String handleProperty(HeaderParameter setting) {
    String result = "";

    if (setting.nameEquals("AbsoluteTimeout")) {
      if (setting.isNoValue()) {
        result = "" + getAbsoluteTimeout();
      }

      else {
        setAbsoluteTimeout(setting.getBooleanValue());
      }
    }

    else if (setting.nameEquals("UseMasterThread")) {
      if (setting.isNoValue()) {
        result = "" + getUseMasterThread();
      }

      else {
        setUseMasterThread(setting.getBooleanValue());
      }
    }

    else if (setting.nameEquals("SynchronizeEvents")) {
      if (setting.isNoValue()) {
        result = "" + getSynchronizeEvents();
      }

      else {
        setSynchronizeEvents(setting.getBooleanValue());
      }
    }

    else if (setting.nameEquals("TimeoutInMilliseconds")) {
      if (setting.isNoValue()) {
        // Reports "true" only while timeoutValue is 1, and "false" for any other value.
        result = "" + (timeoutValue == 1);
      }

      else {
        timeoutValue = setting.getBooleanValue()
            ? 1
            : 1000;
      }
    }

    else if (setting.nameEquals("GuiAvailable")) {
      if (setting.isNoValue()) {
        result = "" + getGuiAvailable();
      }

      else {
        setGuiAvailable(setting.getBooleanValue());
      }
    }

    else if (setting.nameEquals("RecordToFile")) {
      if (setting.isNoValue()) {
        result = getRecordFile();
      }

      else {
        // Takes the raw value as the file name instead of parsing a boolean.
        setRecordFile(setting.getRawValue());
      }
    }

    else if (setting.nameEquals("UseCustomAWTEventQueue")) {
      if (setting.isNoValue()) {
        result = "" + getCustomEventQueue();
      }

      else {
        setCustomEventQueue(setting.getBooleanValue());
      }
    }

    else {
      result = super.getConfigProperty(setting);
    }

    return result;
  }


  public void setAbsoluteTimeout(boolean value) {
    absoluteTimeout = value;
  }


  public boolean getAbsoluteTimeout() {
    return absoluteTimeout;
  }


  public void setRecordFile(String value) {
    recordFile = value;
  }


  public String getRecordFile() {
    return recordFile;
  }


  public boolean getCustomEventQueue() {
    return customEventQueue;
  }


  public void setCustomEventQueue(boolean value) {
    customEventQueue = value;
  }


  void interruptThread() {
    // Setting the error and the flag while holding syncLock lets threads woken by notifyAll see
    // both once they reacquire the lock.
    synchronized (syncLock) {
      interrupted = true;
      setError(new HttpIOException(301, "Interrupted."));
      syncLock.notifyAll();
    }
  }


  public void interruptIf(boolean condition) {
    // Does nothing unless condition is true and the object is not already interrupted.
    if (condition && !interrupted) {
      interruptThread();
    }
  }


  public void setGuiAvailable(boolean value) {
    // The write is made under syncLock. getGuiAvailable reads the field without taking the lock.
    synchronized (syncLock) {
      guiAvailable = value;
    }
  }


  public boolean getGuiAvailable() {
    return guiAvailable;
  }

}
