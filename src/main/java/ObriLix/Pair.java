package ObriLix;

public class Pair extends BaseRequest {

  /**
   * Both objects go straight to the BaseRequest constructor.
   */
  public Pair(Object o1, Object o2) {
    super(o1, o2);
  }

}
