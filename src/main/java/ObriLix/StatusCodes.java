/*
 * Three public static state numbers 0, 1 and 2, plus a constructor that passes the lock to its
 * superclass.
 */
package ObriLix;

public class StatusCodes extends ScriptRecorder
{
	public static int STATE_NEW = 0;
	public static int STATE_RUNNING = 1;
	public static int STATE_DONE = 2;

	StatusCodes(Object lock)
	{
		super(lock);
	}
}
