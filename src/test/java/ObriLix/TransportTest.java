package ObriLix;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** FirewallClient driven the way TransferSession/BaseRequest drive it, against local servers. */
class TransportTest {

	interface Handler { void handle(Socket s) throws Exception; }

	/** Records what the connection delivers; connects like TransferSession.sendSocks4Connect. */
	static class Client extends FirewallClient {
		final StringBuffer got = new StringBuffer();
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
		s.getInputStream().transferTo(s.getOutputStream());
	}

	static void relay(Socket client, int port) throws Exception {
		try (Socket up = new Socket("127.0.0.1", port)) {
			Thread t = new Thread(() -> { try { up.getInputStream().transferTo(client.getOutputStream()); } catch (IOException e) { } });
			t.setDaemon(true);
			t.start();
			client.getInputStream().transferTo(up.getOutputStream());
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n';)
			if (c != '\r') sb.append((char) c);
		return sb.toString();
	}

	/** Reads a CONNECT request head, answers with reply and, on 200, relays to the echo server. */
	static Handler connectProxy(String reply, StringBuffer head) {
		return s -> {
			InputStream in = s.getInputStream();
			for (String l; !(l = readLine(in)).isEmpty();)
				head.append(l).append('\n');
			s.getOutputStream().write((reply + "\r\n\r\n").getBytes(ISO_8859_1));
			if (reply.contains(" 200 ")) relay(s, echoPort);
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
		int port = serve(local(), s -> { echo(s); eof.countDown(); });
		bounded(() -> {
			Client c = new Client();
			c.connect(port);
			assertTrue(c.isConnected());
			c.exchange("hello over tcp\r\n");
			c.doConnect(false, false);
			assertTrue(eof.await(5, TimeUnit.SECONDS), "server saw no close");
			for (long end = System.currentTimeMillis() + 5000; !c.closed && System.currentTimeMillis() < end;)
				c.doEvents();
			assertTrue(c.closed, "no Disconnected event");
			return null;
		});
	}

	@Test
	void closedPortFailsWithError() throws IOException {
		ServerSocket ss = local();
		int port = ss.getLocalPort();
		ss.close();
		ObriLixException e = bounded(() -> assertThrows(ObriLixException.class, () -> new Client().connect(port)));
		assertNotEquals(201, e.getErrorCode(), "timed out instead of failing");
	}

	@Test
	void tlsAcceptedWhenTrustedRefusedOtherwise(@TempDir Path dir) throws Exception {
		Path ks = dir.resolve("server.p12");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
			"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "secret",
			"-keypass", "secret", "-ext", "san=ip:127.0.0.1").redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0, "keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(ks)) { store.load(in, "secret".toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		int port = serve(ctx.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1")),
			TransportTest::echo);

		bounded(() -> {
			Client refused = new Client();
			refused.setSslMode(1);
			assertThrows(ObriLixException.class, () -> refused.connect(port));
			assertFalse(refused.isConnected());

			Client trusted = new Client();
			trusted.setSslMode(1);
			trusted.setAcceptAnyServerCert(true);
			trusted.connect(port);
			assertTrue(trusted.transport.getSocket() instanceof SSLSocket);
			trusted.exchange("hello over tls\r\n");
			trusted.doConnect(false, false);
			return null;
		});
	}

	@Test
	void httpConnectTunnel() throws Exception {
		StringBuffer head = new StringBuffer();
		int proxy = serve(local(), connectProxy("HTTP/1.1 200 Connection established", head));
		bounded(() -> {
			Client c = new Client();
			c.setFirewallSettings(firewall(1, proxy, "user", "pass"));
			c.connect(echoPort);
			c.exchange("through the tunnel\r\n");
			c.doConnect(false, false);
			return null;
		});
		assertTrue(head.toString().startsWith("CONNECT 127.0.0.1:" + echoPort + " HTTP/1."), head.toString());
		String basic = Base64.getEncoder().encodeToString("user:pass".getBytes(ISO_8859_1));
		assertTrue(head.toString().contains("Proxy-Authorization: Basic " + basic + "\n"), head.toString());
	}

	@Test
	void httpConnectRefusedEndsInError() throws Exception {
		int proxy = serve(local(), connectProxy("HTTP/1.1 502 Bad Gateway", new StringBuffer()));
		ObriLixException e = bounded(() -> {
			Client c = new Client();
			c.setFirewallSettings(firewall(1, proxy, "", ""));
			return assertThrows(ObriLixException.class, () -> c.connect(echoPort));
		});
		assertEquals(118, e.getErrorCode(), e.getMessage());
	}

	@Test
	void socks5WithUserPassword() throws Exception {
		StringBuffer seen = new StringBuffer();
		int socks = serve(local(), s -> {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] methods = new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0];
			in.readFully(methods);
			out.write(new byte[] { 5, 2 });
			in.readUnsignedByte();
			byte[] user = new byte[in.readUnsignedByte()];
			in.readFully(user);
			byte[] pass = new byte[in.readUnsignedByte()];
			in.readFully(pass);
			boolean ok = new String(user, ISO_8859_1).equals("alice") && new String(pass, ISO_8859_1).equals("pw");
			out.write(new byte[] { 1, (byte) (ok ? 0 : 1) });
			if (!ok) return;
			byte[] req = new byte[4];
			in.readFully(req);
			byte[] addr = new byte[req[3] == 1 ? 4 : in.readUnsignedByte()];
			in.readFully(addr);
			int port = in.readUnsignedShort();
			seen.append(req[1]).append(' ').append(req[3] == 1 ? InetAddress.getByAddress(addr).getHostAddress()
				: new String(addr, ISO_8859_1)).append(':').append(port);
			out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port });
			relay(s, port);
		});
		bounded(() -> {
			Client c = new Client();
			c.setFirewallSettings(firewall(3, socks, "alice", "pw"));
			c.connect(echoPort);
			c.exchange("through socks5\r\n");
			c.doConnect(false, false);

			Client wrong = new Client();
			wrong.setFirewallSettings(firewall(3, socks, "alice", "bad"));
			assertEquals(118, assertThrows(ObriLixException.class, () -> wrong.connect(echoPort)).getErrorCode());
			return null;
		});
		assertEquals("1 127.0.0.1:" + echoPort, seen.toString());
	}

	@Test
	void ntlmType3AnswersType2WithNtlmV2() throws Exception {
		NtlmEngine engine = new NtlmEngine(false, false);
		byte[] type1 = engine.getAuthToken("NTLM", "Bob", "DOM", "Secret1", "host", null);
		assertArrayEquals("NTLMSSP\0".getBytes(ISO_8859_1), Arrays.copyOf(type1, 8));
		assertEquals(1, type1[8]);

		byte[] info = { 2, 0, 6, 0, 'D', 0, 'O', 0, 'M', 0, 0, 0, 0, 0 };
		byte[] type2 = new byte[48 + info.length];
		System.arraycopy(type1, 0, type2, 0, 8);
		type2[8] = 2;
		type2[20] = 1; // unicode
		type2[22] = 8; // target info present
		byte[] challenge = { 1, 2, 3, 4, 5, 6, 7, 8 };
		System.arraycopy(challenge, 0, type2, 24, 8);
		type2[40] = type2[42] = (byte) info.length;
		type2[44] = 48;
		System.arraycopy(info, 0, type2, 48, info.length);

		byte[] type3 = engine.getAuthToken("NTLM", "Bob", "DOM", "Secret1", "host", type2);
		assertEquals(3, type3[8]);
		byte[] nt = field(type3, 20);
		assertEquals("Bob", new String(field(type3, 36), "UTF-16LE"));
		assertEquals("DOM", new String(field(type3, 28), "UTF-16LE"));

		// verifier: NTProofStr = HMAC-MD5(HMAC-MD5(MD4(password), UPPER(user)+domain), challenge+blob)
		byte[] ntHash = new Md4Digest().digest("Secret1".getBytes("UTF-16LE"));
		byte[] v2 = hmac(ntHash, ("BOB" + "DOM").getBytes("UTF-16LE"));
		byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
		byte[] data = new byte[8 + blob.length];
		System.arraycopy(challenge, 0, data, 0, 8);
		System.arraycopy(blob, 0, data, 8, blob.length);
		assertArrayEquals(hmac(v2, data), Arrays.copyOf(nt, 16));
		assertTrue(new String(blob, ISO_8859_1).contains(new String(info, 0, 10, ISO_8859_1)), "target info not echoed");
	}

	static byte[] field(byte[] msg, int at) {
		int len = msg[at] & 0xff | (msg[at + 1] & 0xff) << 8;
		int off = msg[at + 4] & 0xff | (msg[at + 5] & 0xff) << 8;
		return Arrays.copyOfRange(msg, off, off + len);
	}

	static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}
}
