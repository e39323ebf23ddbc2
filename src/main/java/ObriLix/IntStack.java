package ObriLix;

/**
 * A growing stack of ints. pop and peek on an empty stack give -1.
 */
public class IntStack
{
  private int[] items = new int[16];
  private int count = 0;

  public void push(int value)
  {
    if(count == items.length)
    {
      int[] n = new int[items.length * 2];
      System.arraycopy(items, 0, n, 0, count);
      items = n;
    }
    items[count++] = value;
  }

  public int pop()
  {
    if(count == 0)
      return -1;
    return items[--count];
  }

  public int peek()
  {
    if(count == 0)
      return -1;
    return items[count - 1];
  }

  public int size()
  {
    return count;
  }

  public void clear()
  {
    count = 0;
  }
}
