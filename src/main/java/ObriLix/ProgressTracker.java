package ObriLix;

/**
 * Progress of one transfer direction: the expected total and the percentage done.
 */
class ProgressTracker {
  /** Expected number of bytes; 0 or less when unknown. */
  long total = 0;

  /**
   * Percentage of total that done represents, from 0 to 100. An unknown total gives 0.
   */
  int percent(long done) {
    if (total <= 0) {
      return 0;
    }
    if (done >= total) {
      return 100;
    }
    return (int) (done * 100 / total);
  }
}
