package ObriLix;

public class BaseMessage
  extends CryptoProvider {
  private static boolean awtAvailable = true;

  static final String[] levelNames = {
    "CLIENT", "SERVER", "INFO"
  };

  protected static TempFileFactory queueFactory = null;

  protected static int jdkVersion = 1;


  static {
    try {
      // Set to false when the AWT event queue class can't be loaded, such as on platforms without
      // AWT.
      awtAvailable = Class.forName("java.awt.EventQueue") != null;
    }

    catch (ClassNotFoundException e) {
      awtAvailable = false;
    }

    // With no property set, the default "1.1" gives jdkVersion 1.
    String version = System.getProperty("java.version", "1.1");

    // Dalvik reports java.version "0"; it is treated like JDK 5.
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

    // The argument is jdkVersion itself, so the check in isSimulatable passes here.
    selectEventQueue(jdkVersion);
  }


  static int getJdkVersion() {
    return jdkVersion;
  }


  /**
   * Returns false and prints to stderr when the requested level is above the running JDK.
   */
  private static boolean isSimulatable(int arg1) {
    boolean result = arg1 <= jdkVersion;

    if (!result) {
      java.lang.System.err.println("Cannot simulate JDK " + arg1 +
                                       ". Current JDK is " +
                                       System.getProperty("java.version",
        "unknown") + ".");
    }

    return result;
  }


  /**
   * The factory is picked by level: below 2 TempFileNamer, 2 to 3 TempFileCreator, 4 and up
   * DefaultTempFileCreator. queueFactory stays unchanged when the level is not simulatable.
   */
  private static void selectEventQueue(int arg1) {
    if (isSimulatable(arg1)) {
      if (arg1 < 2) {
        queueFactory = new TempFileNamer();
      }

      else if (arg1 < 4) {
        queueFactory = new TempFileCreator();
      }

      else {
        queueFactory = new DefaultTempFileCreator();
      }
    }
  }


  protected PlaceholderHolder eventHandler = null;

  protected int mode = 0;

  protected long startTime = 0;

  protected boolean absoluteTimeout = false;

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


  BaseMessage(Object arg1) {
    super(arg1);

    try {
      setGuiAvailable(awtAvailable);

      // On JDK level 7 the custom event queue starts off; it can still be turned on through
      // UseCustomAWTEventQueue.
      if (getJdkVersion() >= 7) {
        customEventQueue = false;
      }
    }

    catch (HttpIOException e) {}
  }


  protected void setUseMasterThread(boolean arg1) {
    useMasterThread = arg1;
  }


  protected boolean getUseMasterThread() {
    return useMasterThread;
  }


  protected void setSynchronizeEvents(boolean arg1) {
    synchronizeEvents = arg1;
  }


  protected boolean getSynchronizeEvents() {
    return synchronizeEvents;
  }


  /**
   * With no value, a property is read and returned as a string. With a value it is set and "" is
   * returned. Unknown names go to the superclass.
   */
  protected String handleProperty(HeaderParameter arg1) {
    String result = "";

    if (arg1.nameEquals("AbsoluteTimeout")) {
      if (arg1.isNoValue()) {
        result = "" + getAbsoluteTimeout();
      }

      else {
        setAbsoluteTimeout(arg1.getBooleanValue());
      }
    }

    else if (arg1.nameEquals("UseMasterThread")) {
      if (arg1.isNoValue()) {
        result = "" + getUseMasterThread();
      }

      else {
        setUseMasterThread(arg1.getBooleanValue());
      }
    }

    else if (arg1.nameEquals("SynchronizeEvents")) {
      if (arg1.isNoValue()) {
        result = "" + getSynchronizeEvents();
      }

      else {
        setSynchronizeEvents(arg1.getBooleanValue());
      }
    }

    else if (arg1.nameEquals("TimeoutInMilliseconds")) {
      if (arg1.isNoValue()) {
        // Reports true only while timeoutValue is 1.
        result = "" + (timeoutValue == 1);
      }

      else {
        // true sets timeoutValue to 1, false sets it to 1000.
        timeoutValue = arg1.getBooleanValue()
            ? 1
            : 1000;
      }
    }

    else if (arg1.nameEquals("GuiAvailable")) {
      if (arg1.isNoValue()) {
        result = "" + getGuiAvailable();
      }

      else {
        setGuiAvailable(arg1.getBooleanValue());
      }
    }

    else if (arg1.nameEquals("RecordToFile")) {
      if (arg1.isNoValue()) {
        result = getRecordFile();
      }

      else {
        // The raw value is taken as the file name, with no boolean parsing.
        setRecordFile(arg1.getRawValue());
      }
    }

    else if (arg1.nameEquals("UseCustomAWTEventQueue")) {
      if (arg1.isNoValue()) {
        result = "" + getCustomEventQueue();
      }

      else {
        setCustomEventQueue(arg1.getBooleanValue());
      }
    }

    else {
      result = super.getConfigProperty(arg1);
    }

    return result;
  }


  public void setAbsoluteTimeout(boolean arg1) {
    absoluteTimeout = arg1;
  }


  public boolean getAbsoluteTimeout() {
    return absoluteTimeout;
  }


  public void setRecordFile(String arg1) {
    recordFile = arg1;
  }


  public String getRecordFile() {
    return recordFile;
  }


  public boolean getCustomEventQueue() {
    return customEventQueue;
  }


  public void setCustomEventQueue(boolean arg1) {
    customEventQueue = arg1;
  }


  void interruptThread() {
    // The error is raised before the waiters are woken, so threads woken on lock already see it.
    synchronized (syncLock) {
      interrupted = true;
      setError(new HttpIOException(301, "Interrupted."));
      syncLock.notifyAll();
    }
  }


  public void interruptIf(boolean arg1) {
    // Does nothing unless arg1 is true and the object is not already interrupted.
    if (arg1 && !interrupted) {
      interruptThread();
    }
  }


  public void setGuiAvailable(boolean arg1) {
    synchronized (syncLock) {
      guiAvailable = arg1;
    }
  }


  public boolean getGuiAvailable() {
    return guiAvailable;
  }

}
