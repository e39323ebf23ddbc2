/*
 * Runs a daemon thread that opens or adopts a TcpConnection's socket and reads into a circular
 * buffer. The reader cuts what arrives into CR/LF lines, chunks ending in a set delimiter, or
 * packet-sized blocks, and passes each to the owner. run() repeats connect, runReadLoop and
 * waitForTimeout until the state becomes SOCKET_CLOSED. Shared fields are changed under
 * owner.syncLock, and the owner reaches the private methods through the static helpers at the end.
 * In the buffer, readIndex marks the first byte not yet delivered, scanPos how far parsing has
 * looked, and writePos where the next socket read lands.
 */
package ObriLix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Implements independent thread for reading from the socket
 * on request of the main thread.
 */

class SocketReader extends Thread
{
    /**
     * IDLE waits for a socket, ACTIVE means one has been attached, READY means the buffers were
     * reset and reading may run, and CLOSED ends the thread.
     */
    private static final int SOCKET_ACTIVE = 1;
    private static final int SOCKET_READY = 2;
    private static final int SOCKET_IDLE = 4;
    private static final int SOCKET_CLOSED = 5;
    /**
     * Value of lastDelimiter when no line-ending byte is pending.
     */
    private static final int SENTINEL = -1;

    private final TcpConnection owner;

    private volatile Socket socket;
    private volatile InputStream inputStream;
    private int state;
    /**
     * blocked is true around the socket read; after each read the reader sets waiting, and
     * setSuspended uses that to learn that a read in progress has returned.
     */
    boolean blocked;
    boolean waiting;
    boolean suspended;
    /**
     * pending records that undelivered bytes remain. A cleared ready flag or a set pending flag
     * makes the read loop rewind scanPos to readIndex.
     */
    private boolean pending;
    private boolean ready;
    private boolean active;
    private boolean eof;
    /**
     * One slot is always kept empty, so writePos equal to readIndex means no data rather than a
     * full buffer.
     */
    private byte[] buffer;
    private boolean dataAvailable;
    private int readIndex;
    private int scanPos;
    private int writePos;
    /**
     * Holds the CR or LF that ended the last line from readLine, so an LF right after a CR can be
     * skipped instead of producing an empty line.
     */
    private int lastDelimiter;

    SocketReader(TcpConnection owner)
    {
        this.owner = owner;
        // A daemon thread does not keep the JVM alive once the other threads finish.
        setDaemon(true);
        state = SOCKET_IDLE;
        pending = false;
        ready = true;
        active = true;
        eof = false;
        lastDelimiter = SENTINEL;
        suspended = false;
        blocked = false;
    }

    private boolean isRunning()
    {
        // active is false only while connect() is opening a new socket.
        return active && state != SOCKET_CLOSED;
    }

    private void setupSocket()
    {
        socket = TcpConnection.getSocket(owner);
        try
        {
            if(socket != null)
            {
                inputStream = socket.getInputStream();
            }
            else
            {
                inputStream = null;
            }
        }
        catch(Exception e)
        {
            inputStream = null;
        }
        // A new stream starts without end of stream, so reads resume.
        eof = false;
    }

    void setSuspended(boolean suspended)
    {
        synchronized(owner.syncLock)
        {
            this.suspended = suspended;
            if(blocked)
            {
                waiting = false;

                // setSuspended clears waiting and loops until the reader sets it again after its
                // pending read.
                while(!waiting)
                {
                    TcpConnection.getRecorder(owner).computeWaitTime();
                }
            }
        }
    }

    private void setIdle()
    {
        // A closed reader stays closed; setIdle never reopens it.
        if(state == SOCKET_CLOSED)
        {
            return;
        }

        state = SOCKET_IDLE;
        NetUtil.notifyLock(owner.syncLock);
    }

    private void attachSocket(Socket socket)
    {
        this.socket = socket;
        // waitForTimeout watches for SOCKET_ACTIVE before it starts a new connection cycle.
        state = SOCKET_ACTIVE;
        NetUtil.notifyLock(owner.syncLock);
    }

    private void resetBuffers()
    {
        state = SOCKET_READY;
        lastDelimiter = SENTINEL;
        TcpConnection.setMaxPacketSize(owner, owner.getMaxPacketSizeValue());
        pending = false;
        // The buffer is at least 65536 bytes plus one slot that stays empty; e.g. a packet size of
        // 100000 gives 100001 bytes.
        buffer = new byte[Math.max(TcpConnection.getPacketSize(owner), 65536) + 1];
        dataAvailable = false;
        ready = true;
        writePos = 0;
        scanPos = 0;
        readIndex = 0;
    }

    private void markClosed()
    {
        state = SOCKET_CLOSED;
    }

    private void connect()
    {
        synchronized(owner.syncLock)
        {
            // connect only runs after resetBuffers has set READY. The state is checked again after
            // each slow step because another thread may close or reset the reader in the meantime.
            if(state != SOCKET_READY)
            {
                return;
            }
        }

        // A socket already attached by the owner is used as it is; otherwise a new one is opened
        // to RemoteHost.
        boolean isAttached = socket != null;
        try
        {
            if(!isAttached)
            {
                if(TcpConnection.getRemoteHost(owner).length() == 0)
                {
                    throw new ObriLixException(102, "The RemoteHost address is invalid.");
                }

                synchronized(owner.syncLock)
                {
                    if(state != SOCKET_READY)
                    {
                        return;
                    }
                    active = false;
                }

                InetAddress remoteAddress = InetAddress.getByName(TcpConnection.getRemoteHost(owner));

                // A local bind is made only when a local host, a fixed local port or a random
                // local port is configured.
                if(TcpConnection.getLocalHost(owner).length() > 0 || TcpConnection.getLocalPort(owner) != 0 || TcpConnection.isRandomLocalPort(owner))
                {
                    String localHostName = TcpConnection.getLocalHost(owner);
                    if(localHostName == null || localHostName.length() == 0)
                    {
                        localHostName = "localhost";
                    }

                    InetAddress localAddress = null;
                    InetAddress[] addresses = InetAddress.getAllByName(localHostName);

                    for(int i = 0; i < addresses.length; i++)
                    {
                        // The first local address of the same class as the remote one is used,
                        // e.g. an IPv4 address for an IPv4 remote, so both ends share an address
                        // family.
                        if(addresses[i].getClass() == remoteAddress.getClass())
                        {
                            localAddress = addresses[i];
                            localHostName = localAddress.getHostAddress();
                            break;
                        }
                    }

                    if(localAddress == null)
                    {
                        throw new ObriLixException(1118, "The LocalHost address is invalid.");
                    }

                    SecurityManager sm = System.getSecurityManager();

                    if(TcpConnection.getLocalPort(owner) != 0)
                    {
                        if(sm != null)
                        {
                            sm.checkConnect(localHostName, TcpConnection.getLocalPort(owner));
                        }
                        socket = new Socket(remoteAddress, TcpConnection.getRemotePort(owner), localAddress, TcpConnection.getLocalPort(owner));
                    }
                    else if(TcpConnection.isRandomLocalPort(owner))
                    {
                        boolean portFound = false;
                        // The first port tried is 512 plus the current millisecond count modulo
                        // 300, and ports are tried upward until 999; e.g. a remainder of 150 tries
                        // 662 to 999. A SocketException moves on to the next port.
                        // ConnectException, itself a SocketException, is caught first and ends the
                        // attempt.
                        int localport = 512 + (int)(System.currentTimeMillis() % 300);
                        for(; localport < 1000 && !portFound; localport++)
                        {
                            try
                            {
                                if(sm != null)
                                {
                                    sm.checkConnect(localHostName, localport);
                                }
                                socket = new Socket(remoteAddress, TcpConnection.getRemotePort(owner), localAddress, localport);
                                portFound = true;
                            }
                            catch(ConnectException e)
                            {
                                throw new ObriLixException(e, 10061, "System error: No connection could be made because the target machine actively refused it.");
                            }
                            catch(SocketException e)
                            {
                                TcpConnection.getRecorder(owner).touch(0);
                            }
                        }

                        if(!portFound)
                        {
                            // When no port in the range binds, the owner disconnects, error 5001
                            // is reported and connect returns without a socket.
                            TcpConnection.doDisconnect(owner);
                            ObriLixException ex = new ObriLixException(5001, "All addresses are in use at this moment.");
                            TcpConnection.doHandleError(owner, ex);
                            active = true;
                            return;
                        }
                    }
                    else
                    {
                        socket = new Socket(remoteAddress, TcpConnection.getRemotePort(owner), localAddress, 0);
                    }
                }
                else
                {
                    socket = new Socket(remoteAddress, TcpConnection.getRemotePort(owner));
                }

                synchronized(owner.syncLock)
                {
                    // If the state changed while the socket was opening, the new socket is closed
                    // and dropped.
                    if(state != SOCKET_READY)
                    {
                        TcpConnection.getRecorder(owner).closeSocket(false, socket);
                        socket = null;
                        active = true;
                        return;
                    }
                }
            }

            if(isAttached)
            {
                // Only a socket the owner attached has lingering turned off here.
                socket.setSoLinger(false, 0);
            }

            owner.configureSocket(socket, false);

            synchronized(owner.syncLock)
            {
                // The stream is taken and the socket attached only if the reader is still READY;
                // otherwise a socket opened by this method is closed.
                if(state == SOCKET_READY)
                {
                    inputStream = socket.getInputStream();
                    TcpConnection.doAttachSocket(owner, socket);
                }
                if(state == SOCKET_READY)
                {
                    TcpConnection.doConnected(owner);
                }
                else if(!isAttached)
                {
                    try
                    {
                        TcpConnection.getRecorder(owner).closeSocket(false, socket);
                    }
                    catch(IOException e)
                    {
                    }
                }
                active = true;
            }
        }
        catch(Exception e)
        {
            // On failure, a socket this method opened is closed. The error is reported and the
            // state drops to IDLE only while still READY, so a reader closed in the meantime
            // reports nothing.
            if(!isAttached && socket != null)
            {
                try
                {
                    TcpConnection.getRecorder(owner).closeSocket(false, socket);
                }
                catch(IOException ex)
                {
                }
            }
            synchronized(owner.syncLock)
            {
                if(state == SOCKET_READY)
                {
                    TcpConnection.doHandleError(owner, new ObriLixException(e));
                    state = SOCKET_IDLE;
                }
                active = true;
            }
        }
        // Once the connect path finishes, reading continues through inputStream alone.
        socket = null;
    }

    private boolean hasPending()
    {
        // Distance from readIndex to writePos, wrapped; e.g. length 10, readIndex 8 and writePos 2
        // give 2 - 8 + 10 = 4 undelivered bytes.
        return pending = advanceIndex(writePos, -readIndex) != 0;
    }

    private void resetToReadIndex()
    {
        // Parsing restarts from the first undelivered byte and treats the buffer as having data.
        scanPos = readIndex;
        dataAvailable = true;
        ready = true;
        pending = false;
    }

    private int findIndex(int from, int step, int count)
    {
        // Returns the moved position only if at least count bytes lie between it and writePos,
        // otherwise -1. With count 0 it always returns the moved position.
        int newPos = advanceIndex(from, step);
        if(advanceIndex(writePos, -newPos) >= count)
        {
            return newPos;
        }
        return -1;
    }

    private void copyOut(byte[] target, int length)
    {
        // Copies length bytes starting at readIndex, in two pieces when the range runs past the
        // end of the array; e.g. length 10, readIndex 8 and 4 bytes copy slots 8 and 9, then 0 and
        // 1.
        if(writePos > readIndex)
        {
            System.arraycopy(buffer, readIndex, target, 0, length);
        }
        else if(readIndex + length <= buffer.length)
        {
            System.arraycopy(buffer, readIndex, target, 0, length);
        }
        else
        {
            System.arraycopy(buffer, readIndex, target, 0, buffer.length - readIndex);
            int rest = length - (buffer.length - readIndex);
            System.arraycopy(buffer, 0, target, buffer.length - readIndex, rest);
        }
    }

    // Moves an index within the circular buffer, wrapping at both ends.
    private int advanceIndex(int index, int step)
    {
        // Wraps only once, so a step must stay within one buffer length; e.g. length 10, index 8
        // and step 3 give 1.
        int result = index + step;
        if(result < 0)
        {
            result += buffer.length;
        }
        else if(result >= buffer.length)
        {
            result -= buffer.length;
        }
        return result;
    }

    /**
     * Scans from scanPos for the delimiter. On a match it returns the bytes before it, moves
     * scanPos past it and sets matched[0]. If the undelivered bytes reach the size limit first, it
     * returns that many bytes with matched left false. It returns null when more data is needed,
     * leaving scanPos where the next call resumes.
     */
    private byte[] readUntilMatch(byte[] delimiter, boolean[] matched)
    {
        int colPos = scanPos;
        int req = 0;
        int delimLength = delimiter.length;
        byte[] line = null;

        int maxSize = TcpConnection.getPacketSize(owner);

        if(TcpConnection.getMaxReadSize(owner) > 0)
        {
            maxSize = Math.min(TcpConnection.getMaxReadSize(owner), maxSize);
        }

        // The first pass uses step 0 so scanPos itself is checked again; later passes step by one.
        // The loop ends when fewer than delimLength bytes remain.
        while((colPos = findIndex(scanPos, req, delimLength)) != -1)
        {
            scanPos = colPos;
            if(maxSize > 0 && advanceIndex(scanPos, -readIndex) == maxSize)
            {
                line = new byte[maxSize];
                copyOut(line, maxSize);
                break;
            }
            else
            {
                int searchPos = scanPos;
                int j = 0;
                while(j < delimLength && buffer[searchPos] == delimiter[j])
                {
                    searchPos = advanceIndex(searchPos, 1);
                    j++;
                }

                if(j == delimLength)
                {
                    // E.g. readIndex 0, data "ab\r\n" and delimiter CR LF match at 2, leaving
                    // searchPos 4, so len is 4 - 2 = 2 and "ab" is returned.
                    int len = advanceIndex(searchPos, -readIndex) - delimLength;
                    byte[] result = new byte[len];
                    copyOut(result, len);
                    line = result;
                    scanPos = searchPos;
                    matched[0] = true;
                    break;
                }
                req = 1;
            }
        }

        return line;
    }

    /**
     * Stops at the first CR or LF, returns the bytes before it, moves scanPos past it and records
     * that byte in lastDelimiter. E.g. "hi\r\n" stops at the CR in slot 2, scanPos becomes 3, and
     * len is 3 - 0 - 1 = 2.
     */
    private byte[] readLine()
    {
        byte[] contentData;
        int req = 0;
        int addOffset;
        byte[] line = null;

        while((addOffset = findIndex(scanPos, req, 1)) != -1)
        {
            scanPos = addOffset;
            byte currentByte = buffer[scanPos];
            if(currentByte == 13 || currentByte == 10)
            {
                scanPos = advanceIndex(scanPos, 1);
                int len = advanceIndex(scanPos, -readIndex) - 1;
                contentData = new byte[len];
                copyOut(contentData, len);
                line = contentData;
                lastDelimiter = currentByte;
                break;
            }
            req = 1;
        }

        return line;
    }

    private byte[] readAvailable()
    {
        int size = owner.getPacketSize();
        if(TcpConnection.getMaxReadSize(owner) != 0)
        {
            size = Math.min(TcpConnection.getMaxReadSize(owner), size);
        }

        // At least one full packet is waiting, so exactly size bytes are returned and the rest
        // stays for the next pass.
        if(advanceIndex(writePos, -readIndex) >= size)
        {
            byte[] newArray = new byte[size];
            copyOut(newArray, size);
            scanPos = advanceIndex(readIndex, size);
            return newArray;
        }

        // With no EOL bytes set there is nothing to wait for, so every undelivered byte is
        // returned. With EOL bytes set, null means wait for the delimiter or a full packet.
        if(TcpConnection.getEolBytes(owner).length == 0)
        {
            int leftover = advanceIndex(writePos, -readIndex);
            byte[] result = new byte[leftover];
            copyOut(result, leftover);
            scanPos = writePos;
            return result;
        }

        return null;
    }

    private boolean fillBuffer() throws IOException
    {
        // The first read fills from writePos to the end of the array. When readIndex is 0, one
        // byte is held back so writePos cannot wrap onto readIndex.
        if(writePos >= readIndex)
        {
            int space = buffer.length - writePos;
            if(readIndex == 0)
            {
                space--;
            }

            int count;

            try
            {
                count = inputStream.read(buffer, writePos, space);
                TcpConnection.getRecorder(owner).recordData(1, buffer, writePos, count);
            }
            catch(InterruptedIOException e)
            {
                // A read timeout counts as success with no data, so the loop can check state and
                // suspension again.
                return true;
            }

            // A return of -1 marks end of stream and reports false to the read loop.
            if(count == -1)
            {
                return false;
            }

            writePos = advanceIndex(writePos, count);
            dataAvailable = true;
        }

        if(writePos < readIndex)
        {
            // After wrapping, the read fills the gap before readIndex less one slot, and takes at
            // most 2048 bytes at a time.
            int spaceLeft = readIndex - writePos - 1;
            int bytesRead;

            try
            {
                if(spaceLeft > 2048)
                {
                    spaceLeft = 2048;
                }
                bytesRead = inputStream.read(buffer, writePos, spaceLeft);
                TcpConnection.getRecorder(owner).recordData(1, buffer, writePos, bytesRead);
            }
            catch(InterruptedIOException e)
            {
                return true;
            }

            if(bytesRead == -1)
            {
                return false;
            }

            writePos = advanceIndex(writePos, bytesRead);
            dataAvailable = true;
        }

        return true;
    }

    private void runReadLoop()
    {
        boolean continueLoop = true;
        ObriLixException ex = null;

        while(true)
        {
            synchronized(owner.syncLock)
            {
                if(state != SOCKET_READY)
                {
                    return;
                }

                // A cleared ready flag or pending bytes make parsing restart at readIndex, so
                // bytes that were not delivered are parsed again.
                if(!ready || pending)
                {
                    resetToReadIndex();
                }
            }

            // Parsing runs only after a read has brought new data and unscanned bytes remain.
            if(dataAvailable && scanPos != writePos)
            {
                if(lastDelimiter != SENTINEL)
                {
                    // After a line ended on CR, a following LF is skipped by moving both scanPos
                    // and readIndex one past it, so CR LF yields one line.
                    if(lastDelimiter == 13 && buffer[scanPos] == 10)
                    {
                        scanPos = findIndex(scanPos, 1, 0);
                        readIndex = scanPos;
                    }
                    lastDelimiter = SENTINEL;
                    continue;
                }

                // Single-line mode tries CR or LF lines first, then falls back to the EOL
                // delimiter and to whole packets.
                if(TcpConnection.isSingleLineMode(owner))
                {
                    byte[] line = readLine();
                    if(line != null)
                    {
                        deliver(line, true);
                        continue;
                    }
                }

                byte[] eol = TcpConnection.getEolBytes(owner);

                if(eol.length != 0)
                {
                    boolean[] delimFound = new boolean[]{false};
                    byte[] delimited = readUntilMatch(eol, delimFound);
                    if(delimited != null)
                    {
                        deliver(delimited, delimFound[0]);
                        continue;
                    }
                }

                byte[] available = readAvailable();
                if(available != null)
                {
                    deliver(available, false);
                    continue;
                }

                // With no complete unit found, parsing pauses until the next read brings data.
                dataAvailable = false;
            }

            synchronized(owner.syncLock)
            {
                // While suspended, nothing is read; the loop waits on syncLock for up to 100 ms
                // per pass and then checks again.
                if(suspended)
                {
                    try
                    {
                        owner.syncLock.wait(100L);
                    }
                    catch(InterruptedException ie)
                    {
                    }
                    continue;
                }
                blocked = true;
            }

            if(continueLoop && !eof)
            {
                try
                {
                    continueLoop = fillBuffer();
                    // If the read hit end of stream and the recorder reports hasEnded, eof is set
                    // and continueLoop is restored, so reads stop but the loop keeps running.
                    if(!continueLoop && TcpConnection.getRecorder(owner).hasEnded())
                    {
                        eof = true;
                        continueLoop = true;
                    }
                }
                catch(IOException e)
                {
                    continueLoop = false;
                    ex = new ObriLixException(e);
                }
            }

            synchronized(owner.syncLock)
            {
                // Setting waiting here ends the loop in setSuspended once this read has returned.
                if(!waiting)
                {
                    waiting = true;
                    NetUtil.notifyLock(owner.syncLock);
                }
                blocked = false;
            }

            if(eof && TcpConnection.getState(owner) == 2)
            {
                TcpConnection.getRecorder(owner).handleEof();
                continue;
            }

            // After reading stops, undelivered bytes are still handed out: the loop continues
            // while ready is false or bytes remain. Only after that is the error reported and the
            // owner's state changed.
            if(!continueLoop)
            {
                synchronized(owner.syncLock)
                {
                    if(!ready)
                    {
                        continue;
                    }
                    if(hasPending())
                    {
                        continue;
                    }
                }

                if(ex != null)
                {
                    reportError(ex);
                }
                synchronized(owner.syncLock)
                {
                    if(state == SOCKET_READY)
                    {
                        try
                        {
                            if(TcpConnection.getState(owner) == 2)
                            {
                                TcpConnection.getRecorder(owner).recordError(ex);
                            }
                            // Exceptions from the state change are ignored, and the loop then
                            // returns at the next state check if the state has left READY.
                            owner.changeState(false, false);
                        }
                        catch(ObriLixException e)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits up to the owner's timeout for the state to become SOCKET_ACTIVE, then prepares buffers
     * for a new connection. If it times out or another thread closes the reader, it stays closed
     * and run() ends.
     */
    private void waitForTimeout()
    {
        synchronized(owner.syncLock)
        {
            long startTime = System.currentTimeMillis();
            while(true)
            {
                // remaining is recomputed on each pass, so early wakeups do not stretch the total
                // wait. With a timeout of 0, the reader closes on the first pass unless a socket
                // is already ACTIVE.
                long remaining = startTime + TcpConnection.getTimeout(owner) - System.currentTimeMillis();
                if(state == SOCKET_ACTIVE)
                {
                    resetBuffers();
                    break;
                }
                if(remaining <= 0 || state == SOCKET_CLOSED)
                {
                    state = SOCKET_CLOSED;
                    break;
                }
                // The state is reset to IDLE before waiting, so only a later attachSocket can
                // satisfy the ACTIVE check.
                state = SOCKET_IDLE;
                try
                {
                    owner.syncLock.wait(remaining);
                }
                catch(InterruptedException ie)
                {
                }
            }
        }
    }

    public void run()
    {
        setName(TcpConnection.getRecorder(owner).getClass() + " reader");

        while(state != SOCKET_CLOSED)
        {
            connect();

            runReadLoop();

            waitForTimeout();
        }
    }

    /**
     * Waits while READY and ready until auto-read is on, then passes the data to onBytes and
     * commits it by moving readIndex to scanPos. If the state leaves READY or ready is cleared
     * first, scanPos and lastDelimiter roll back so the same bytes are parsed again later.
     */
    private void deliver(byte[] data, boolean complete)
    {
        synchronized(owner.syncLock)
        {
            while(state == SOCKET_READY && ready)
            {
                if(TcpConnection.isAutoRead(owner))
                {
                    TcpConnection.getRecorder(owner).touch(data.length);
                    owner.onBytes(data, complete);
                    readIndex = scanPos;
                    return;
                }

                try
                {
                    // The wait has no timeout, so it resumes only when another thread notifies
                    // syncLock or the thread is interrupted.
                    owner.syncLock.wait();
                }
                catch(InterruptedException e)
                {
                }
            }
            scanPos = readIndex;
            lastDelimiter = SENTINEL;
        }
    }

    private void reportError(ObriLixException ex)
    {
        synchronized(owner.syncLock)
        {
            if(state == SOCKET_READY)
            {
                owner.reportError(ex);
            }
        }
    }

    /**
     * These static helpers let the owner call the reader's private methods.
     */
    static void initSocket(SocketReader reader)
    {
        reader.setupSocket();
    }

    /**
     * Sets ready without taking syncLock and returns the value that was set.
     */
    static boolean setReady(SocketReader reader, boolean value)
    {
        reader.ready = value;
        return value;
    }

    static boolean isRunningOf(SocketReader reader)
    {
        return reader.isRunning();
    }

    static void closeReader(SocketReader reader)
    {
        reader.markClosed();
    }

    static void attachSocketOf(SocketReader reader, Socket socket)
    {
        reader.attachSocket(socket);
    }

    static void resetOf(SocketReader reader)
    {
        reader.setIdle();
    }
}
