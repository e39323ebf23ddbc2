/*
 * Declares platform hooks that set a socket's send and receive buffer sizes and open a
 * random-access file at a start offset.
 */
package ObriLix;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;

interface EventQueueHandler
{
	void setSendBufferSize(Socket theSocket, int theBufferSize) throws SocketException;
	void setReceiveBufferSize(Socket theSocket, int theBufferSize) throws SocketException;
	RandomAccessFile openRandomAccessFile(String path, long startOffset) throws IOException;
}
