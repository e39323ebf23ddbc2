/*
 * Drives FirewallClient over real loopback sockets: an echo server started once for the whole
 * class, per-test servers from serve, and a stub HTTP CONNECT proxy. The Client subclass appends
 * delivered data to got and sets closed on disconnect. Its connect holds syncLock around
 * doConnect, the lock under which the transport's state changes are made. Tests call doEvents in
 * loops with a deadline until the expected data or event appears. Failures are checked through the
 * error code on the thrown exception.
 */
package ObriLix;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;

/** FirewallClient driven the way TransferSession/BaseRequest drive it, against local servers. */
class TransportTest {

	interface Handler { void handle(Socket s) throws Exception; }

	/** Records what the connection delivers; connects like TransferSession.ensureConnected. */
	static class Client extends FirewallClient {
		/**
		 * got is appended by notifyData and read by the polling loops.
		 */
		final StringBuffer got = new StringBuffer();
		/**
		 * It is volatile so that the polling loop sees a write made from any thread.
		 */
		volatile boolean closed;

		Client() { super(null, new Object()); }

		public void notifyData(byte[] b, boolean eol) { got.append(new String(b, ISO_8859_1)); }

		public void onDisconnectResult(ObriLixException e) { super.onDisconnectResult(e); closed = true; }

		void connect(int port) {
			setRemoteHost("127.0.0.1");
			setRemotePort(port);
			synchronized (syncLock) { doConnect(true, true); }
		}

		void exchange(String text) {
			write(text.getBytes(ISO_8859_1), 1);
			long end = System.currentTimeMillis() + 5000;
			// Waits until the echoed text appears in got, calling doEvents between checks, and
			// fails after 5 seconds, reporting what did arrive.
			while (got.indexOf(text) < 0) {
				assertTrue(System.currentTimeMillis() < end, "no echo, got: " + got);
				doEvents();
			}
		}
	}

	static int echoPort;

	static int serve(ServerSocket ss, Handler h) {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					// try (s) closes the accepted socket when the handler returns, and handler
					// exceptions are dropped so one bad connection does not stop the accept loop.
					Thread c = new Thread(() -> { try (s) { h.handle(s); } catch (Exception e) { } });
					c.setDaemon(true);
					c.start();
				}
			} catch (IOException e) { }
		});
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	static ServerSocket local() throws IOException {
		return new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
	}

	static void echo(Socket s) throws IOException {
		// transferTo copies until the client shuts its side, so the echo ends only when the client
		// closes.
		s.getInputStream().transferTo(s.getOutputStream());
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		// CR is dropped and reading stops at LF or end of stream, so a blank line comes back as an
		// empty string.
		for (int c; (c = in.read()) >= 0 && c != '\n';)
			if (c != '\r') sb.append((char) c);
		return sb.toString();
	}

	/** Reads a CONNECT request head and answers with reply. */
	static Handler connectProxy(String reply) {
		return s -> {
			InputStream in = s.getInputStream();
			while (!readLine(in).isEmpty());
			s.getOutputStream().write((reply + "\r\n\r\n").getBytes(ISO_8859_1));
		};
	}

	@BeforeAll
	static void echoServer() throws IOException {
		echoPort = serve(local(), TransportTest::echo);
	}

	static Firewall firewall(int type, int port, String user, String password) {
		Firewall fw = new Firewall();
		fw.setType(type);
		fw.setHost("127.0.0.1");
		fw.setPort(port);
		fw.setUser(user);
		fw.setPassword(password);
		return fw;
	}

	static <T> T bounded(Callable<T> c) {
		return assertTimeoutPreemptively(Duration.ofSeconds(10), c::call);
	}

	@Test
	void connectSendReceiveClose() throws IOException {
		CountDownLatch eof = new CountDownLatch(1);
		// The latch counts down once echo sees the client close its side.
		int port = serve(local(), s -> { echo(s); eof.countDown(); });
		bounded(() -> {
			Client c = new Client();
			c.connect(port);
			assertTrue(c.isConnected());
			c.exchange("hello over tcp\r\n");
			// This close does not wait, so the Disconnected event is only seen through the
			// doEvents loop below.
			c.doConnect(false, false);
			assertTrue(eof.await(5, TimeUnit.SECONDS), "server saw no close");
			for (long end = System.currentTimeMillis() + 5000; !c.closed && System.currentTimeMillis() < end;)
				c.doEvents();
			assertTrue(c.closed, "no Disconnected event");
			return null;
		});
	}

	/** A sync changeState returns once the transport is connected, and once it is closed. */
	@Test
	void syncChangeStateWaitsForTheTransport() {
		bounded(() -> {
			Client c = new Client();
			synchronized (c.syncLock) {
				c.transport.setRemoteHost("127.0.0.1");
				c.transport.setRemotePort(echoPort);
				c.transport.changeState(true, true);
				// The assertion messages read state 2 as connected and 0 as closed.
				assertEquals(2, TcpConnection.getState(c.transport), "not connected");
				c.transport.changeState(false, true);
				assertEquals(0, TcpConnection.getState(c.transport), "not closed");
			}
			return null;
		});
	}

	/** A connect cut off by the timeout while the server's backlog is full is closed once it gets through. */
	@Test
	void connectAfterTimeoutIsClosed() throws IOException {
		// With a backlog of 1 and sockets a and b already queued, the client's connect stays
		// pending until accepts free a slot.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket a = new Socket("127.0.0.1", ss.getLocalPort()); Socket b = new Socket("127.0.0.1", ss.getLocalPort())) {
			bounded(() -> {
				Client c = new Client();
				c.setRemoteHost("127.0.0.1");
				c.setRemotePort(ss.getLocalPort());
				c.setTimeout(1);
				// With a timeout of 1, the pending connect gives up with 201, the code that
				// closedPortFailsWithError treats as a timeout.
				assertEquals(201, assertThrows(ObriLixException.class, () -> c.setConnected(true)).getErrorCode());
				// Accepting the two queued sockets lets the client's late connect complete; the
				// third accept receives it.
				ss.accept().close();
				ss.accept().close();
				try (Socket late = ss.accept()) {
					late.setSoTimeout(4000);
					// A -1 within 4 seconds shows the client closed the connection that got
					// through after its timeout.
					assertEquals(-1, late.getInputStream().read(), "left open");
				}
				return null;
			});
		}
	}

	@Test
	void useIPv6IsKept() {
		Client c = new Client();
		assertEquals("false", c.getConfig("UseIPv6"));
		// A "name=value" argument to getConfig sets the value, as the next line reads it back.
		c.getConfig("UseIPv6=true");
		assertEquals("true", c.getConfig("UseIPv6"));
	}

	@Test
	void closedPortFailsWithError() throws IOException {
		ServerSocket ss = local();
		int port = ss.getLocalPort();
		ss.close();
		// A closed port refuses at once, so the error must not be the timeout code 201.
		ObriLixException e = bounded(() -> assertThrows(ObriLixException.class, () -> new Client().connect(port)));
		assertNotEquals(201, e.getErrorCode(), "timed out instead of failing");
	}

	@Test
	void httpConnectRefusedEndsInError() throws Exception {
		int proxy = serve(local(), connectProxy("HTTP/1.1 502 Bad Gateway"));
		ObriLixException e = bounded(() -> {
			Client c = new Client();
			// The proxy answers the CONNECT with 502, which must surface from connect as an
			// exception carrying code 118.
			c.setFirewallSettings(firewall(1, proxy, "", ""));
			return assertThrows(ObriLixException.class, () -> c.connect(echoPort));
		});
		assertEquals(118, e.getErrorCode(), e.getMessage());
	}
}
