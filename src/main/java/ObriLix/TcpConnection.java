package ObriLix;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

class TcpConnection extends CryptoProvider {

	//connect state values
	private int state = CLOSED;                      //current connection state
	private static final int CLOSED = 0;
	private static final int CONNECTING = 1;
	private static final int CONNECTED = 2;
	private static final int CLOSING = 3;

	//send phase values
	private int phase = PHASE_CLOSED;                //current send phase
	private static final int PHASE_CLOSED = 0;
	private static final int PHASE_SENDING = 1;
	private static final int PHASE_DELAYED = 2;
	private static final int PHASE_READY = 3;
	private static final int PHASE_CANCEL = 4;

	//disconnect mode values
	private int closeMode = CLOSE_SYNC;                     //current close mode (sync/async)
	private static final int CLOSE_SYNC = 0;
	private static final int CLOSE_ASYNC = 1;

	private Socket socket = null;                  //the socket object

	private SocketReader receiveThread = null;       //the receive thread
	private SocketWriter sendThread = null;         //the send thread

	private String remoteHost = "";                 //default remote host
	private int remotePort = 0;                     //default remote port

	private String localHost = "";                  //default local host
	private int localPort = 0;                      //default local port

	private int receiveBufferSize = 65536;          //receive buffer size property
	private int sendBufferSize = 65536;             //send buffer size property

	private boolean singleLineMode = false;             //single line mode flag
	private byte[] eolBytes = EMPTY_BYTES;          //end-of-line bytes that delimit delivered data

	private int maxPacketSize = 2048;               //the application packet size property
	private int currentPacketSize = 0;              //current packet size limit

	private boolean autoRead = true;                //deliver received data (AutoRead)

	private boolean soLingerEnabled = true;         //SoLinger property
	private int soLingerTime = 0;                   //SoLinger time property
	private boolean tcpNoDelay = false;             //TcpNoDelay property
	private boolean keepAlive = false;              //KeepAlive property

	private int keepAliveTime = 0;                    //KeepAliveTime property
	private int keepAliveInterval = 0;                 //KeepAliveInterval property

	private boolean wouldBlock = false;             //previous send call blocked
	private int lastTransferred = 0;                //number of bytes written by last blocking send call

	private int readerTimeout = 1;                        //milliseconds an idle reader waits for a new socket

	private FirewallClient config = null;            //owning configuration object

	private boolean randomLocalPort = false;                 //bind to a free local port from 512 to 999

	TcpConnection(FirewallClient sock_config, Socket socket_in_process, Object sync_lock) {
		super(sync_lock);
		config = sock_config;
		socket = socket_in_process;
	}

	public void setSocket(Socket connection_socket) {
		synchronized (syncLock) {
			socket = connection_socket;                     //store the new socket

			if (receiveThread != null)
				SocketReader.initSocket(receiveThread);      //let the receive thread pick up the socket

			if (sendThread != null)
				SocketWriter.reloadSocket(sendThread);    //let the send thread pick up the socket

			if (socket == null || socket.isClosed())
				disconnect();
		}
	}

	public Object getConnection() {
		return getSocket();
	}

	public Socket getSocket() {
		return socket;
	}

	void setReceiving(boolean receiving) {
		receiveThread.setSuspended(receiving);
	}

	void changeState(boolean connected, boolean sync) {
		if (phase == PHASE_READY || phase == PHASE_DELAYED) {
			phase = PHASE_CANCEL;                       //cancel any uncompleted sends

			while (phase == PHASE_CANCEL && sync)
				try {
					syncLock.wait();                    //wait for the send call to be returned
				} catch (InterruptedException e) {
				}
		}//if

		closeMode = (sync) ? CLOSE_SYNC : CLOSE_ASYNC;    //set the current close mode

		if (connected) {
			startConnect();                             //connect with new host and port

		} else if (state != CLOSED) {
			disconnect();                               //perform the disconnect operation
		} else {
			return;
		}//if

		int old_state = state;                            //get the state just set (connecting or closing)

		if (closeMode == CLOSE_SYNC)
			while (old_state == state) {
				try {
					config.processEvents();             //give time to event queue handler
				} catch (ObriLixException e) {
					disconnect();                         //disconnect on error in event handler
					throw e;                       //error
				}
			}//while
	}

	private void startConnect() {
		state = CONNECTING;                               //set current state to connecting
		phase = PHASE_CLOSED;                             //reset the send phase

		if (receiveThread != null && !SocketReader.isRunningOf(receiveThread)) {
			SocketReader.closeReader(receiveThread);   //shutdown the receive thread
			receiveThread = null;                         //throw it away
		}//if

		if (receiveThread == null) {
			receiveThread = new SocketReader(this);    //create a new receive thread,
			receiveThread.start();                        //and start it
		}//if

		if (sendThread != null) {
			SocketWriter.markStale(sendThread);
			SocketWriter.markClosed(sendThread);
		}//if

		SocketReader.attachSocketOf(receiveThread, socket);  //hand the socket to the receive thread
	}

	private void disconnect() {
		state = CLOSING;                                  //set current state to closing
		synchronized (syncLock) {
			if (receiveThread != null)
				SocketReader.resetOf(receiveThread);         //notify the receive thread
			if (sendThread != null)
				SocketWriter.markClosed(sendThread);
		}
		socket = null;                                  //drop the socket
	}

	void setAutoRead(boolean value) {
		synchronized (syncLock) {
			autoRead = value;                              //store the new value

			if (state == CONNECTED && value)
				NetUtil.notifyLock(syncLock);                   //notify the lock
		}//synchronized
	}

	void send(byte[] data) {
		if (data == null)
			return;                               //check for a null parameter
		sendRange(data, 0, data.length);              //send the full range
	}

	void sendRange(byte[] data, int start, int count) {
		write(data, start, count, 1);                  //send the range, no data callback
	}

	void write(byte[] data, int start, int count, int send_mode) {

		synchronized (syncLock) {
			if (phase == PHASE_READY || phase == PHASE_DELAYED || phase == PHASE_CANCEL) {
				wouldBlock = true;                          //flag the condition as "would block"
				throw new ObriLixException(135, "Operation would block.");
			}//if

			if (data == null) return;                         //ignore null parameter

			if (config.bufferMode == 0) {
				try {
					sendOnce(data, start, count, send_mode); //send data directly
				} finally {
					phase = PHASE_SENDING;                      //restore send phase
				}
				return;
			}

			sendLoop(data, start, count, send_mode);    //send the data through the send loop
		}
	}

	void sendLoop(byte[] data, int start, int count, int send_mode) {
		lastTransferred = 0;
		int transferred = 0;
		wouldBlock = false;
		phase = PHASE_READY;

		try {
			while (true) {
				try {
					if (phase == PHASE_READY) {
						sendOnce(data, start, count, send_mode);     //send data to the remote socket
						transferred += SocketWriter.bytesWritten(sendThread);    //count the transferred bytes
						return;
					} else if (phase == PHASE_CANCEL)
						return;         //cancel factor is set
				} catch (ObriLixException e) {
					if (e.getErrorCode() == 135) {
						int sent_total = SocketWriter.bytesWritten(sendThread); //determine number of sent bytes
						start += sent_total;                         //raise data position
						count -= sent_total;                         //subtract from count
						transferred += sent_total;                   //add to transferred value
						phase = PHASE_DELAYED;
					} else
						throw e;
				}

				config.processEvents();                      //give time to event queue handler
			}
		} finally {
			phase = PHASE_CLOSED;
			if (!wouldBlock)
				lastTransferred = transferred;    //use successfully transferred byte count in send complete
		}
	}

	void sendOnce(byte[] data, int start, int count, int send_mode) {
		if (state != CONNECTED)
			throw new ObriLixException(1117, "Action impossible while not connected.");

		config.recordData(0, data, start, count);               //record the outgoing data

		try {
			SocketWriter.writeData(sendThread, data, start, count);    //send raw data using the send thread
		} finally {
			int count_sent = SocketWriter.bytesWritten(sendThread);             //store bytes successfully transferred
			config.updateProgress(count_sent);                      //report the transferred byte count
			if (send_mode != 1) {
				byte[] sent_data = EMPTY_BYTES;                     //default data to be passed to the event

				if (send_mode == 2) {
					sent_data = new byte[count_sent];               //create storage for the copy
					System.arraycopy(data, start, sent_data, 0, count_sent); //store actual sent bytes
				}

				onData(count_sent, sent_data);         //fire the data callback with actual bytes transferred
			}
			NetUtil.notifyLock(syncLock);                    //notify any waiting threads
		}//finally
	}

	void setSingleLineMode(boolean value) {
		synchronized (syncLock) {
			singleLineMode = value;                         //store the new value
		}
	}

	void setEolBytes(byte[] value) {
		synchronized (syncLock) {
			eolBytes = CodecUtil.copyBytes(value);             //store a copy of the new value
			if (state == CONNECTED) {                       //if connected
				SocketReader.setReady(receiveThread, false);               //clear the ready flag in the receiver
				NetUtil.notifyLock(syncLock);                 //notify lock on changed buffer
			}//if
		}
	}

	void setMaxPacketSize(int value) {
		synchronized (syncLock) {
			if (value > maxPacketSize) value = maxPacketSize; //check maximum packet size
			currentPacketSize = value;               //limit the packet size for next message
			if (state == CONNECTED) {                       //if connected
				SocketReader.setReady(receiveThread, false);               //clear the ready flag in the receiver
				NetUtil.notifyLock(syncLock);                 //notify lock on changed value
			}//if
		}
	}

	int getMaxPacketSizeValue() {
		return currentPacketSize;                       //give away the current value
	}

	void setPacketSize(int value) {
		synchronized (syncLock) {
			if (value > 0) {
				maxPacketSize = value;                     //store the new value

				if (state == CONNECTED)                       //if connected
					NetUtil.notifyLock(syncLock);               //notify lock on changed value
			}
		}
	}

	int getPacketSize() {
		return maxPacketSize;                          //give away the correct value
	}

	void setLinger(boolean value) {
		synchronized (syncLock) {
			soLingerEnabled = value;                    //store the new property
			if (state == CONNECTED) {                       //if already connected,
				try {
					if (value) {
						if (soLingerTime == 0)          //and the time is 0,
							socket.setSoLinger(false, 0);
						else
							socket.setSoLinger(true, soLingerTime); //set the property in the socket
					} else
						socket.setSoLinger(true, 0);        //set the property in the socket
				} catch (IOException e) {
					throw new ObriLixException(700, "System error: " + (e.getMessage()));
				}
			}//if
		}
	}

	boolean isLinger() {
		return soLingerEnabled;                        //return stored value
	}

	void setLingerTime(int linger_value) {
		soLingerTime = linger_value;                      //store the new value
		setLinger(soLingerEnabled);                       //force property refresh
	}

	int getLingerTime() {
		return soLingerTime;                            //return stored value
	}

	void setTcpNoDelay(boolean value) {
		synchronized (syncLock) {
			tcpNoDelay = value;                           //store the new property value
			if (state == CONNECTED)                         //only changing this while disconnected
				throw new ObriLixException(212, "Cannot change TcpNoDelay when connected.");
		}
	}

	boolean isTcpNoDelay() {
		return tcpNoDelay;                           //retrieve stored value
	}

	void setTcpKeepAlive(boolean value) {
		synchronized (syncLock) {
			keepAlive = value;                          //store the new property value
			if (state == CONNECTED)                         //if already connected,
				try {
					socket.setKeepAlive(value);         //set the property in the socket
				} catch (SocketException e) {
					throw new ObriLixException(e);
				}
		}
	}

	boolean isTcpKeepAlive() {
		return keepAlive;                          //retrieve stored value
	}

	void setKeepAliveTime(int value) {
		synchronized (syncLock) {
			keepAliveTime = value;                            //store the new value
		}
	}

	int getKeepAliveTime() {
		return keepAliveTime;                               //retrieve stored value
	}

	void setKeepAliveInterval(int value) {
		synchronized (syncLock) {
			keepAliveInterval = value;                         //store the new value
		}
	}

	int getKeepAliveInterval() {
		return keepAliveInterval;                            //retrieve stored value
	}

	void setInBufferSize(int size) {
		synchronized (syncLock) {
			receiveBufferSize = size;                           //store the new buffer size here
			if (state == CONNECTED)                           //if already connected,
				try {
					ScriptRecorder.eventQueueHandler.setReceiveBufferSize(socket, size); //set the receive size in the socket
				} catch (SocketException e) {
					throw new ObriLixException(e);
				}
		}
	}

	int getInBufferSize() {
		return receiveBufferSize;                         //return store value
	}

	void setOutBufferSize(int size) {
		synchronized (syncLock) {
			sendBufferSize = size;                            //store the new buffer size here
			if (state == CONNECTED)                             //if already connected,
				try {
					ScriptRecorder.eventQueueHandler.setSendBufferSize(socket, size);  //set the send size in the socket
					SocketWriter.resetStreams(sendThread);
				} catch (SocketException e) {
					throw new ObriLixException(e);
				}
		}
	}

	int getOutBufferSize() {
		return sendBufferSize;                            //return store value
	}

	void setLocalHost(String host) {
		synchronized (syncLock) {
			switch (state) {
				case CLOSED:
				case CLOSING:
					break;                   //state is valid for change
				default:
					throw new ObriLixException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
			}//switch

			localHost = (host != null) ? host : ""; //store the new value, or the default value
		}
	}

	String getLocalHost() {
		synchronized (syncLock) {

			if (state == CONNECTED)
				return socket.getLocalAddress().getHostAddress();//get the local host from the socket

			return localHost;                                 //return the stored value
		}
	}

	void setLocalPort(int port) {
		synchronized (syncLock) {
			switch (state) {
				case CLOSED:
				case CLOSING:
					break;                   //state is valid for change
				default:
					throw new ObriLixException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
			}//switch

			localPort = (port != 0) ? port : 0;           //store the new value, or the default value
		}
	}

	int getLocalPort() {
		synchronized (syncLock) {

			if (state == CONNECTED)
				return socket.getLocalPort();                       //get the local port from the socket

			return localPort;                                 //return the stored value
		}
	}

	void setRemoteHost(String host) {
		synchronized (syncLock) {
			switch (state) {
				case CLOSED:
				case CLOSING:
					break;                   //state is valid for change
				default:
					throw new ObriLixException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");
			}//switch

			remoteHost = (host != null) ? host : ""; //store the new value, or the default value
		}
	}

	void setRemotePort(int port) {
		synchronized (syncLock) {
			switch (state) {
				case CLOSED:
				case CLOSING:
					break;                   //state is valid for change
				default:
					throw new ObriLixException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
			}//switch

			remotePort = (port != 0) ? port : 0;          //store the new value, or the default value
		}
	}

	void release() {
		synchronized (syncLock) {
			if (receiveThread != null)
				SocketReader.closeReader(receiveThread);   //let the receive thread end
			if (sendThread != null)
				SocketWriter.retire(sendThread);       //let the send thread end
			receiveThread = null;
			sendThread = null;
			NetUtil.notifyLock(syncLock);                  //wake both threads
		}
	}

	void setUseIPv6(boolean value) {
	}

	boolean isConnected() {
		return false;
	}

	private void handleError(ObriLixException e) {
		state = CLOSED;                                   //set the state to "closed"

		if (closeMode == CLOSE_SYNC) {
			config.setError(e);                             //set the pending error of the config object
			NetUtil.notifyLock(syncLock);                    //notify locked threads
		} else
			onError(e);                                      //call back to user
	}

	void configureSocket(Socket socket, boolean closing) {

		if (closing) {

			try {
				ScriptRecorder.eventQueueHandler.setSendBufferSize(socket, 65535);
			} catch (SocketException e) {
			}
			try {
				ScriptRecorder.eventQueueHandler.setReceiveBufferSize(socket, 65535);
			} catch (SocketException e) {
			}
			try {
				socket.setSoLinger(false, 0);
			} catch (SocketException e) {
			}
			try {
				socket.setTcpNoDelay(false);
			} catch (SocketException e) {
			}
			try {
				socket.setKeepAlive(false);
			} catch (SocketException e) {
			}
			try {
				socket.setSoTimeout(0);
			} catch (SocketException e) {
			}

		} else {
			try {
				ScriptRecorder.eventQueueHandler.setSendBufferSize(socket, sendBufferSize);
			} catch (SocketException e) {
			}
			try {
				ScriptRecorder.eventQueueHandler.setReceiveBufferSize(socket, receiveBufferSize);
			} catch (SocketException e) {
			}

			if (isLinger())
				if (soLingerTime == 0)
					try {
						socket.setSoLinger(false, 0);
					} catch (SocketException e) {
					} else
					try {
						socket.setSoLinger(true, soLingerTime);
					} catch (SocketException e) {
					} else
				try {
					socket.setSoLinger(true, 0);
				} catch (SocketException e) {
				}

			if (isTcpNoDelay())
				try {
					socket.setTcpNoDelay(tcpNoDelay);
				} catch (SocketException e) {
				}

			if (isTcpKeepAlive())
				try {
					socket.setKeepAlive(true);
				} catch (SocketException e) {
				}

			try {
				socket.setSoTimeout(100);
			} catch (SocketException e) {
			}//used for receive loop
		}//if
	}

	private void attachSocket(Socket socket) {
		this.socket = socket;

		if (sendThread != null && !SocketWriter.isUsable(sendThread)) {
			SocketWriter.retire(sendThread);
			sendThread = null;                                //throw the send thread away
		}//if

		if (sendThread == null) {
			sendThread = new SocketWriter(this); //create a new send thread
			sendThread.start();                               //and start it
		}//if

		SocketWriter.attachSocket(sendThread, socket);                     //hand the socket to the send thread
	}

	private void connected() {
		state = CONNECTED;                                //set the current state

		NetUtil.notifyLock(syncLock);                      //notify waiting connect thread,

		config.updateProgress(0);                           //update progress events

		onError(null);                       //notify callback of connect without error
		finishSend();                                          //complete any pending send
	}

	private void failConnect(ObriLixException error) {

		if (phase == PHASE_DELAYED)
			phase = PHASE_READY;                    //unlock the send phase

		if (closeMode == CLOSE_SYNC)
			config.reportError(error);                      //report error to config object

		boolean just_closing = (state == CLOSING);            //just another shutdown
		state = CLOSED;                                   //reset current state

		if (just_closing)                                //if process was closing,
			onClose((closeMode == CLOSE_SYNC) ? config.fallbackError : error);

		NetUtil.notifyLock(syncLock);                        //notify waiting send thread,
	}

	private void finishSend() {

		if (phase == PHASE_DELAYED)
			phase = PHASE_READY;                    //unlock the send phase
		else
			onReady();                                      //callback on ready factor

		NetUtil.notifyLock(syncLock);                        //notify waiting send thread,
	}

//routines to override in deriving classes start here

	public void onData(int count, byte[] data) {
		//default implementation does nothing
	}

	public void onError(ObriLixException e) {
		//default implementation does nothing
	}

	public void onClose(ObriLixException e) {
	}//default implementation does nothing

	public void onBytes(byte[] bytes, boolean complete) {
	}//default implementation does nothing

	public void onMessage(int code, String message) {
		//default implementation does nothing
	}

	public void onReady() {
	}//default implementation does nothing

//routines to override in deriving classes end here

	static Socket getSocket(TcpConnection connection) {
		return connection.socket;
	}

	static ScriptRecorder getRecorder(TcpConnection connection) {
		return connection.config;
	}

	static int setMaxPacketSize(TcpConnection connection, int value) {
		connection.currentPacketSize = value;
		return value;
	}

	static int getPacketSize(TcpConnection connection) {
		return connection.maxPacketSize;
	}

	static String getRemoteHost(TcpConnection connection) {
		return connection.remoteHost;
	}

	static String getLocalHost(TcpConnection connection) {
		return connection.localHost;
	}

	static int getLocalPort(TcpConnection connection) {
		return connection.localPort;
	}

	static boolean isRandomLocalPort(TcpConnection connection) {
		return connection.randomLocalPort;
	}

	static int getRemotePort(TcpConnection connection) {
		return connection.remotePort;
	}

	static void doDisconnect(TcpConnection connection) {
		connection.disconnect();
	}

	static void doHandleError(TcpConnection connection, ObriLixException e) {
		connection.handleError(e);
	}

	static void doAttachSocket(TcpConnection connection, Socket socket) {
		connection.attachSocket(socket);
	}

	static void doConnected(TcpConnection connection) {
		connection.connected();
	}

	static int getMaxReadSize(TcpConnection connection) {
		return connection.currentPacketSize;
	}

	static byte[] getEolBytes(TcpConnection connection) {
		return connection.eolBytes;
	}

	static boolean isSingleLineMode(TcpConnection connection) {
		return connection.singleLineMode;
	}

	static int getState(TcpConnection connection) {
		return connection.state;
	}

	static int getTimeout(TcpConnection connection) {
		return connection.readerTimeout;
	}

	static boolean isAutoRead(TcpConnection connection) {
		return connection.autoRead;
	}

	static boolean soLingerOf(TcpConnection connection) {
		return connection.soLingerEnabled;
	}

	static void doFailConnect(TcpConnection connection, ObriLixException error) {
		connection.failConnect(error);
	}

	static int sendBufferSizeOf(TcpConnection connection) {
		return connection.sendBufferSize;
	}

	static void doFinishSend(TcpConnection connection) {
		connection.finishSend();
	}
}
