package ObriLix;

public class Pair extends BaseRequest {

  /**
   * The listener and the lock object go straight to the BaseRequest constructor.
   */
  public Pair(Object listener, Object lock) {
    super(listener, lock);
  }

}
