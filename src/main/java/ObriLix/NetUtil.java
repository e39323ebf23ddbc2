package ObriLix;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Static helpers shared by the connection classes: waking and waiting on a component's lock,
 * the calling thread, array copies and socket address lookups.
 */
class NetUtil
{
    /**
     * Wakes every thread waiting on the lock, so it re-checks the state that was just changed.
     */
    static void notifyLock(Object lock)
    {
        synchronized(lock)
        {
            lock.notifyAll();
        }
    }


    /**
     * Waits up to ms milliseconds on the lock, or until it is notified. An interrupt only ends the
     * wait early.
     */
    static void waitOn(Object lock, int ms)
    {
        synchronized(lock)
        {
            try
            {
                lock.wait(ms);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    static Thread currentThread()
    {
        return Thread.currentThread();
    }

    static void copyArray(Object src, int srcPos, Object dest, int destPos, int length)
    {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * The remote address of a connected socket as text, e.g. "127.0.0.1".
     */
    static String hostOf(Socket socket)
    {
        return socket.getInetAddress().getHostAddress();
    }

    static int portOf(Socket socket)
    {
        return socket.getPort();
    }

    /**
     * Resolves a host name to the text of one of its addresses, preferring an IPv6 address when
     * useIPv6 is set and an IPv4 address otherwise; the first address is taken when none of the
     * preferred family exists.
     */
    static String resolve(String host, boolean useIPv6) throws UnknownHostException
    {
        InetAddress[] addresses = InetAddress.getAllByName(host);
        for(int i = 0; i < addresses.length; i++)
        {
            if(useIPv6 ? addresses[i] instanceof Inet6Address : addresses[i] instanceof Inet4Address)
                return addresses[i].getHostAddress();
        }
        return addresses[0].getHostAddress();
    }
}
