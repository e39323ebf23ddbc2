package ObriLix;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Implements independent thread for writing to the socket on request
 * of the main thread. It is also the one place where sockets get closed.
 */

class SocketWriter extends Thread
{
    private final TcpConnection owner;

    private Socket socket;
    private OutputStream outputStream;
    /**
     * The data handed over by writeData; null when nothing is waiting to be written.
     */
    private byte[] data;
    private int offset;
    private int length;
    private boolean done;
    private int written;
    private ObriLixException error;
    private boolean closeRequested;
    /**
     * A stale writer closes its socket without reporting back to the owner; a retired one ends, as
     * does every writer once it has closed its socket.
     */
    private boolean stale;
    private boolean retired;

    SocketWriter(TcpConnection owner)
    {
        this.owner = owner;
        setDaemon(true);
    }

    /**
     * Takes the socket and its output stream; no socket leaves the stream null.
     */
    private void setupSocket(Socket socket)
    {
        this.socket = socket;
        try
        {
            if(socket != null)
            {
                outputStream = new BufferedOutputStream(socket.getOutputStream(), Math.max(TcpConnection.sendBufferSizeOf(owner), 1));
            }
            else
            {
                outputStream = null;
            }
        }
        catch(Exception e)
        {
            outputStream = null;
        }
    }

    /**
     * Hands the data to the thread and waits until it is written. The caller holds the owner's
     * lock; the wait releases it, so the reader can go on delivering meanwhile.
     */
    private void write(byte[] bytes, int start, int count)
    {
        synchronized(owner.syncLock)
        {
            written = 0;
            if(outputStream == null)
            {
                throw new ObriLixException(1117, "Action impossible while not connected.");
            }

            data = bytes;
            offset = start;
            length = count;
            done = false;
            error = null;
            NetUtil.notifyLock(owner.syncLock);

            while(!done && isAlive())
            {
                try
                {
                    owner.syncLock.wait(100L);
                }
                catch(InterruptedException e)
                {
                }
            }

            if(!done)
            {
                data = null;
                throw new ObriLixException(1117, "Action impossible while not connected.");
            }
            if(error != null)
            {
                throw error;
            }
        }
    }

    /**
     * Closes the socket: options are reset first, then the recorder closes it (together with any
     * SSL layer). Unless stale, the owner is told that the connection is closed. The writer then ends.
     */
    private void closeSocket()
    {
        Socket s;
        synchronized(owner.syncLock)
        {
            s = socket;
            socket = null;
            outputStream = null;
            retired = true;                         //a closed writer is not handed another socket
        }

        ObriLixException closeError = null;
        if(s != null)
        {
            try
            {
                owner.configureSocket(s, true);
                TcpConnection.getRecorder(owner).closeSocket(false, s);
            }
            catch(Exception e)
            {
                closeError = new ObriLixException(e);
            }
        }

        synchronized(owner.syncLock)
        {
            closeRequested = false;
            if(!stale)
            {
                TcpConnection.doFailConnect(owner, closeError);
            }
            NetUtil.notifyLock(owner.syncLock);
        }
    }

    public void run()
    {
        setName(TcpConnection.getRecorder(owner).getClass() + " writer");

        while(true)
        {
            byte[] bytes = null;
            OutputStream out = null;
            boolean close;

            synchronized(owner.syncLock)
            {
                while(data == null && !closeRequested && !retired)
                {
                    try
                    {
                        owner.syncLock.wait();
                    }
                    catch(InterruptedException e)
                    {
                    }
                }

                if(data != null)
                {
                    bytes = data;
                    out = outputStream;
                }
                close = closeRequested;

                if(bytes == null && !close)
                {
                    return;                                 //retired
                }
            }

            if(bytes != null)
            {
                ObriLixException ex = null;
                int count = 0;
                try
                {
                    if(out == null)
                    {
                        throw new ObriLixException(1117, "Action impossible while not connected.");
                    }
                    out.write(bytes, offset, length);
                    out.flush();
                    count = length;
                }
                catch(IOException e)
                {
                    ex = new ObriLixException(e);
                }
                catch(ObriLixException e)
                {
                    ex = e;
                }

                synchronized(owner.syncLock)
                {
                    data = null;
                    written = count;
                    error = ex;
                    done = true;
                    NetUtil.notifyLock(owner.syncLock);
                }
            }

            if(close)
            {
                closeSocket();
                return;
            }
        }
    }

    static void attachSocket(SocketWriter writer, Socket socket)
    {
        writer.setupSocket(socket);
    }

    /**
     * Picks up the owner's current socket again, as after an SSL layer was put on it.
     */
    static void reloadSocket(SocketWriter writer)
    {
        writer.setupSocket(TcpConnection.getSocket(writer.owner));
    }

    /**
     * Rebuilds the output buffering after the send buffer size changed.
     */
    static void resetStreams(SocketWriter writer)
    {
        try
        {
            if(writer.outputStream != null)
            {
                writer.outputStream.flush();
            }
        }
        catch(IOException e)
        {
        }
        writer.setupSocket(writer.socket);
    }

    static void writeData(SocketWriter writer, byte[] data, int offset, int length)
    {
        writer.write(data, offset, length);
    }

    static int bytesWritten(SocketWriter writer)
    {
        return writer.written;
    }

    static void markClosed(SocketWriter writer)
    {
        writer.closeRequested = true;
        NetUtil.notifyLock(writer.owner.syncLock);
    }

    static void markStale(SocketWriter writer)
    {
        writer.stale = true;
    }

    static boolean isUsable(SocketWriter writer)
    {
        return !writer.stale && !writer.retired && writer.isAlive();
    }

    static void retire(SocketWriter writer)
    {
        writer.retired = true;
        NetUtil.notifyLock(writer.owner.syncLock);
    }
}
