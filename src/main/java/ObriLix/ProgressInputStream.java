/*
 * Wraps an input stream and reports read progress to a MimeMessage as a percentage between
 * startPercent and endPercent. Each read adds its count to bytesRead, and once more than
 * reportInterval bytes have built up since the last report, the listener is notified while holding
 * the shared lock. skip moves the counter without reporting, and close closes the wrapped stream.
 */
package ObriLix;

import java.io.IOException;
import java.io.InputStream;

class ProgressInputStream extends InputStream {

  private InputStream source;
  private long totalLength;
  private int startPercent;
  private int endPercent;
  private long bytesRead = 0;
  private long lastReported = 0;
  private long reportInterval;
  private Object lock;
  private MimeMessage listener;

  ProgressInputStream(InputStream source, long totalLength, int startPercent,
                      int endPercent, MimeMessage listener, Object lock) {
    this.source = source;
    this.totalLength = totalLength;
    this.startPercent = startPercent;
    this.endPercent = endPercent;
    this.listener = listener;
    this.lock = lock;
    // reportInterval is the number of bytes per percentage point: 1000 bytes over 10 to 20 percent
    // gives 100; an empty or reversed range falls back to 1000000.
    reportInterval = (endPercent > startPercent)
        ? (this.totalLength / (endPercent - startPercent))
        : 1000000;
  }

  private void trackProgress(int changeInBytes) {
    bytesRead += changeInBytes;
    if ((bytesRead - lastReported) > reportInterval) {
      synchronized (lock) {
        // Skip the progress report when the total length is zero,
        // to avoid dividing by zero.
        if (totalLength != 0) {
          // Example: 500 of 1000 bytes in the range 10 to 20 reports 10 + 500 * 10 / 1000 = 15.
          listener.notifyProgress(startPercent
              + (int) ((bytesRead * (endPercent - startPercent)) / totalLength));
        }
        // lastReported advances even when totalLength is zero, so the next interval is measured
        // from this point.
        lastReported = bytesRead;
      }
    }
  }

  @Override
  public int read() throws IOException {
    int retval = source.read();
    trackProgress(1);
    return retval;
  }

  @Override
  public int read(byte[] bytes) throws IOException {
    int retval = source.read(bytes);
    trackProgress(retval);
    return retval;
  }

  @Override
  public int read(byte[] bytes, int offset, int count) throws IOException {
    int retval = source.read(bytes, offset, count);
    trackProgress(retval);
    return retval;
  }

  @Override
  public long skip(long bytesToSkip) throws IOException {
    long retval = source.skip(bytesToSkip);
    bytesRead += bytesToSkip;
    return retval;
  }

  @Override
  public void close() throws IOException {
    source.close();
  }
}
