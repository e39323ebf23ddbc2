/*
 * A callback that receives a single int value.
 */
package ObriLix;

public interface IntListener {
  public void accept(int value);
}
