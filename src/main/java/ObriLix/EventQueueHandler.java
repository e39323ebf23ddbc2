package ObriLix;

import java.io.RandomAccessFile;
import java.net.Socket;

interface EventQueueHandler
{
	void configureSocket(Socket theSocket, int theTimeoutInMillies);
	void setSocketTimeout(Socket theSocket, int theTimeoutInMillies);
	RandomAccessFile openRandomAccessFile(String path, long startOffset);
}
