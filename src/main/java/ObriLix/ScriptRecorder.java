package ObriLix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Base of the components: the event loop with its timeout, the master thread that receives the
 * events, the traffic recording to the RecordToFile file and the socket hooks of a connection.
 */
public class ScriptRecorder
  extends CryptoProvider {
  private static boolean awtAvailable = true;

  private static boolean sslAvailable = true;

  static EventQueueHandler eventQueueHandler = null;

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

    try {
      sslAvailable = Class.forName("javax.net.ssl.SSLSocket") != null;
    }

    catch (ClassNotFoundException e) {
      sslAvailable = false;
    }

    // With no property set, the default "1.1" gives jdkVersion 1.
    String version = System.getProperty("java.version", "1.1");

    // Dalvik reports java.version "0"; it is treated like JDK 5.
    if (version.equals("0") &&
          "Dalvik".equals(System.getProperty("java.vm.name"))) {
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

    else {
      jdkVersion = 7;
    }

    // Socket buffer sizes and file offsets need JDK 1.2; below that eventQueueHandler stays null.
    if (jdkVersion >= 2) {
      eventQueueHandler = new ModernEventQueue();
    }
  }


  static int getJdkVersion() {
    return jdkVersion;
  }


  /** Timeout in seconds; 0 means no limit. */
  protected int timeout = 0;

  /** The time (System.currentTimeMillis) the running operation times out at; 0 means none. */
  protected volatile long deadline = 0;

  /** The thread events are delivered on; null delivers them on the thread that raises them. */
  protected volatile Thread currentThread = null;

  protected boolean threadPushed = false;

  private Thread pushedThread = null;

  /** The error a connection closed by the reader thread is reported with. */
  protected ObriLixException fallbackError = null;

  /** 0 sends data in one write; otherwise a send is repeated until all is written. */
  protected int bufferMode = 0;

  protected boolean sslSupported = sslAvailable;

  boolean initializing = false;

  private boolean useMasterThread = true;

  private boolean guiAvailable = false;

  private boolean customEventQueue = true;

  private boolean keepOpen = false;

  private String recordFile = "";

  private FileOutputStream recordStream = null;


  protected ScriptRecorder(Object lock) {
    super(lock);

    setGuiAvailable(awtAvailable && java.beans.Beans.isGuiAvailable());

    // On JDK level 7 the custom event queue starts off.
    if (getJdkVersion() >= 7) {
      customEventQueue = false;
    }
  }


  /**
   * With no value, a property is read and returned as a string. With a value it is set and "" is
   * returned. Unknown names go to the superclass.
   */
  protected String getConfigProperty(ParsedParameter param) {
    String result = "";

    if (param.nameEquals("RecordToFile")) {
      if (param.isValueless()) {
        result = getRecordFile();
      }

      else {
        // The value is taken as the file name, with no boolean parsing.
        setRecordFile(param.getValue());
      }
    }

    else {
      result = super.getConfigProperty(param);
    }

    return result;
  }


  /**
   * Sets the timeout; sends then also loop until all data is written while a timeout is set.
   */
  public void setTimeout(int value) {
    timeout = value;
    bufferMode = value;
  }


  /**
   * true keeps the RecordToFile file open from one connection to the next; it is closed on
   * dispose or when RecordToFile changes.
   */
  public void setKeepOpen(boolean value) {
    keepOpen = value;
  }


  public void setUseMasterThread(boolean value) {
    useMasterThread = value;
  }


  public boolean isUseMasterThread() {
    return useMasterThread;
  }


  public void setGuiAvailable(boolean value) {
    synchronized (syncLock) {
      guiAvailable = value;
    }
  }


  public boolean isUseCustomAwtQueue() {
    return customEventQueue;
  }


  /**
   * EventPump calls this with false when there is no AWT event queue to pump.
   */
  public void onStateChanged(boolean available) {
    setGuiAvailable(available);
  }


  /**
   * Starts a timed operation on the calling thread: arms the deadline (none while timeout is 0)
   * and makes this thread the one events are delivered on, until popThread.
   */
  void beginOperation() {
    deadline = timeout > 0
        ? System.currentTimeMillis() + (long) timeout * 1000
        : 0;

    if (useMasterThread && !threadPushed) {
      pushedThread = currentThread;
      currentThread = Thread.currentThread();
      threadPushed = true;
    }
  }


  /**
   * Gives the event thread back to the one before beginOperation.
   */
  void popThread() {
    currentThread = pushedThread;
    pushedThread = null;
    threadPushed = false;
  }


  /**
   * Ends a timed operation started by beginOperation.
   */
  void endOperation() {
    deadline = 0;

    if (threadPushed) {
      popThread();
    }
  }


  /**
   * Waits up to millis milliseconds for a notify on syncLock. A wait with no time left is a
   * timeout.
   */
  void waitFor(int millis) {
    if (millis <= 0) {
      throw new ObriLixException(201, "Timeout.");
    }

    synchronized (syncLock) {
      try {
        syncLock.wait(millis);
      }

      catch (InterruptedException e) {
        throw new ObriLixException(301, "Interrupted.");
      }
    }
  }


  /**
   * Runs on the event thread after each of its waits: keeps the AWT events flowing when the
   * component is used from a GUI.
   */
  void afterWait() {
    if (guiAvailable) {
      EventPump.pumpEvents(this);
    }
  }


  void notifyDone() {
    NetUtil.notifyLock(syncLock);
  }


  /**
   * One turn of the event loop: throws a pending error, throws the timeout error once the
   * deadline has passed, else waits (through the overridable waitFor) for the next change.
   */
  void doEvents() {
    throwPendingErrors();

    int wait = 100;

    if (deadline != 0) {
      long left = deadline - System.currentTimeMillis();

      if (left <= 0) {
        throw new ObriLixException(201, "Timeout.");
      }

      if (left < wait) {
        wait = (int) left;
      }
    }

    waitFor(wait);
    throwPendingErrors();
  }


  void processEvents() {
    doEvents();
  }


  void computeWaitTime() {
    doEvents();
  }


  /**
   * Data went through the connection: the deadline moves on.
   */
  void touch(int count) {
    if (deadline != 0) {
      deadline = System.currentTimeMillis() + (long) timeout * 1000;
    }
  }


  void updateProgress(int count) {
    touch(count);
  }


  public void setRecordFile(String fileName) {
    synchronized (syncLock) {
      closeRecordStream();
      recordFile = CodecUtil.nullToEmpty(fileName);
    }
  }


  public String getRecordFile() {
    return recordFile;
  }


  /**
   * A connection starts: the RecordToFile file, if set, is opened for appending.
   */
  void beginSession() {
    synchronized (syncLock) {
      if (recordStream == null && recordFile.length() > 0) {
        try {
          recordStream = new FileOutputStream(recordFile, true);
        }

        catch (IOException e) {
          setError(new ObriLixException(303, "Could not open file \"" + recordFile + "\"."));
        }
      }
    }
  }


  /**
   * A connection ended: the RecordToFile file is closed unless KeepOpen is set.
   */
  void endSession() {
    synchronized (syncLock) {
      if (!keepOpen) {
        closeRecordStream();
      }
    }
  }


  /**
   * Writes the bytes sent (direction 0) or received (1) to the RecordToFile file. A length of 0
   * or less (end of stream) writes nothing.
   */
  void recordData(int direction, byte[] data, int offset, int length) {
    if (length <= 0) {
      return;
    }

    synchronized (syncLock) {
      if (recordStream != null) {
        try {
          recordStream.write(data, offset, length);
        }

        catch (IOException e) {
          closeRecordStream();
          setError(new ObriLixException(304, "Could not write to file \"" + recordFile + "\"."));
        }
      }
    }
  }


  private void closeRecordStream() {
    if (recordStream != null) {
      try {
        recordStream.close();
      }

      catch (IOException e) {}

      recordStream = null;
    }
  }


  public void onDispose(boolean disposing) {
    synchronized (syncLock) {
      closeRecordStream();
    }

    super.onDispose(disposing);
  }


  /**
   * Closes a socket of this component's connection; with keepRaw set the socket stays open.
   */
  void closeSocket(boolean keepRaw, Socket socket) throws IOException {
    if (socket != null && !keepRaw) {
      socket.close();
    }
  }


  /**
   * true once the component is disposed: the end of the stream is then not handled as a close.
   */
  boolean hasEnded() {
    return closed;
  }


  /**
   * The stream ended while still connected: waits for the close.
   */
  void handleEof() {
    NetUtil.waitOn(syncLock, 100);
  }


  void recordError(ObriLixException error) {
    fallbackError = error;
  }

}
