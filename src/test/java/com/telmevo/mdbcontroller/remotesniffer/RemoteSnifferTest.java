/*
 * Checks the remote sniffer: DATA records parsed into message rows, CONFIG acknowledgements
 * matched to the right pending request, the filter table turned into config bytes, and the
 * messages the license dialog shows when the relay can't be reached or refuses. The tests share
 * the program started once. They swap static state (MQTTManager.client, the default HTTPS socket
 * factory) only inside try/finally blocks that put it back. Components are found by walking open
 * windows and their child trees.
 */
package com.telmevo.mdbcontroller.remotesniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telmevo.mdbcontroller.Main;
import com.telmevo.mdbcontroller.TestApp;
import com.telmevo.mdbcontroller.objects.commands.Message;

public class RemoteSnifferTest {

	@BeforeClass
	public static void init() throws Exception {
		TestApp.start();
	}

	// A DATA record as the remote device sends it: timestamp (100 us, big-endian), state (bit 7: IN), type[, length, data].
	static String record(long timestamp, int state, int type, int... data) {
		// Without data the buffer is 10 bytes (8 timestamp, state, type); with n data bytes it is
		// 11 + n, the extra byte holding n. So record(150020, 0x02, 0) gives 10 bytes.
		ByteBuffer b = ByteBuffer.allocate(data.length == 0 ? 10 : 11 + data.length).putLong(timestamp).put((byte) state).put((byte) type);
		if (data.length > 0)
			b.put((byte) data.length);
		for (int d : data)
			b.put((byte) d);
		return Base64.getEncoder().encodeToString(b.array());
	}

	@Test
	public void dataRecordsBecomeRows() {
		Main.clear();
		MQTTManager.parse(new JSONObject().put("type", MQTTManager.DATA).put("data", new JSONArray()
				.put(record(150000, 0x00, 3, 0x11, 0x00, 0x03, 0x00, 0x00, 0x00))
				.put(record(150012, 0x80, 3, 0x01, 0x03, 0x00, 0x01, 0x01, 0x02, 0x05, 0x00, 0x0D))
				.put(record(150020, 0x02, 0))).toString());
		List<Message> rows = Main.getMessages();
		assertEquals(3, rows.size());
		// A row's timestamp is the record's value times 100, so 150000 becomes 15000000.
		assertEquals(15000000, rows.get(0).getTimestamp());
		assertEquals(Message.DIR_OUT, rows.get(0).getDirection());
		assertEquals("CASHLESS1", rows.get(0).getTextDevice());
		assertEquals("SETUP | Config Data", rows.get(0).getTextCommand());
		assertEquals(Message.DIR_IN, rows.get(1).getDirection());
		assertEquals("Config Data", rows.get(1).getTextCommand());
		assertTrue(rows.get(1).getTextOptions().contains("Decimal Places=2"));
		// The third record has state 0x02, type 0 and no data; its row shows ACK with a checksum
		// error.
		assertEquals("ACK", rows.get(2).getTextCommand());
		assertEquals("<html>Checksum ERROR</html>", rows.get(2).getError());
	}

	// The device may answer the CONFIG before publish() returns.
	@Test
	public void conackCompletesTheConfigSentBeforeIt() throws Exception {
		List<Boolean> results = new ArrayList<>();
		MqttClient client = MQTTManager.client;
		// connectedClient(true) parses a CONACK inside publish, so the answer arrives while
		// setConfig is still running.
		MQTTManager.client = connectedClient(true);
		try {
			MQTTManager.setConfig(new byte[] { 1 }, success -> results.add(success));
		} finally {
			MQTTManager.client = client;
		}
		// The callback ran once, with true, and no pending callback or timeout was left behind.
		assertEquals(List.of(true), results);
		assertNull(MQTTManager.callbackTimeout);
		assertNull(MQTTManager.lastConfigCallback);
	}

	@Test
	public void filterConfigHasTheSelectedCommands() {
		RemoteSnifferFilter filter = window(RemoteSnifferFilter.class);
		if (filter == null)
			filter = new RemoteSnifferFilter();
		JTable table = find(filter, JTable.class, null);
		// Column c of a row sets bit c-1 of that command's byte. Row 0 with columns 1 and 3 gives
		// 0x01 | 0x04 = 0x05, and row 1 with column 2 gives 0x02. Row 2, checked and then cleared,
		// drops out.
		table.setValueAt(true, 0, 1);
		table.setValueAt(true, 0, 3);
		table.setValueAt(true, 1, 2);
		table.setValueAt(true, 2, 1);
		table.setValueAt(false, 2, 1);
		// The config is pairs of (0x10 | command code, bit mask); reading them into a map makes
		// their order irrelevant.
		byte[] bytes = RemoteSnifferFilter.serializeConfig();
		Map<Byte, Byte> config = new HashMap<>();
		for (int i = 0; i < bytes.length; i += 2)
			config.put(bytes[i], bytes[i + 1]);
		assertEquals(Map.of((byte) (0x10 | RemoteSnifferFilter.currentCommands.get(0).getCode()), (byte) 0x05,
				(byte) (0x10 | RemoteSnifferFilter.currentCommands.get(1).getCode()), (byte) 0x02), config);

		find(filter, JCheckBox.class, "Select all").doClick();
		bytes = RemoteSnifferFilter.serializeConfig();
		// Select all gives each listed command all three bits, 0x07, at two bytes per command.
		assertEquals(2 * RemoteSnifferFilter.currentCommands.size(), bytes.length);
		for (int i = 1; i < bytes.length; i += 2)
			assertEquals(0x07, bytes[i]);

		find(filter, JButton.class, "Save").doClick();
		// Saving is expected to fail here, and the shared label reports it.
		assertEquals("Saving failed!", RemoteSnifferFilter.lblNewLabel.getText());
	}

	/**
	 * The port the redirecting socket factory connects to. It is read at each connection, so
	 * changing it between rounds sends the next request elsewhere.
	 */
	static int relayPort;

	@Test
	public void relayThatIsUnreachableOrRefusesFails() throws Exception {
		SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext ssl = selfSignedContext();
		List<String> asked = new CopyOnWriteArrayList<>();
		// A relay on a free loopback port that records each request path and answers 403 with no
		// body.
		HttpsServer relay = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		relay.setHttpsConfigurator(new HttpsConfigurator(ssl));
		relay.createContext("/", ex -> {
			asked.add(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(403, -1);
			ex.close();
		});
		relay.start();
		// A port that is bound and closed at once, leaving nothing listening there, so connecting
		// to it fails.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			relayPort = closed.getLocalPort();
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(redirecting(ssl.getSocketFactory()));
		RemoteSnifferDialog dialog = window(RemoteSnifferDialog.class);
		// The status label is the first JLabel in the container that holds the Add License/Device
		// button.
		JLabel label = find(find(dialog, JButton.class, "Add License/Device").getParent(), JLabel.class, null);
		dialog.add("00000000000000aa");
		RemoteSnifferEntry entry = RemoteSnifferDialog.map.get("00000000000000aa");
		try {
			// The first round uses the closed port, so no connection is made; the second uses the
			// relay, which answers 403. Both must end in the same two messages and an enabled
			// button.
			for (int port : new int[] { relayPort, relay.getAddress().getPort() }) {
				relayPort = port;
				// Waits for any running refresh to finish so each round starts its own.
				while (RemoteSnifferDialog.refreshing)
					Thread.sleep(20);
				RemoteSnifferDialog.refresh();
				await(label, "Can't reach server!");
				entry.connect();
				await(label, "Connection failed!");
				assertTrue(find(entry, JButton.class, null).isEnabled());
			}
			while (RemoteSnifferDialog.refreshing)
				Thread.sleep(20);
			assertEquals(RemoteSnifferEntry.OFFLINE, entry.getState());
			// Only the second round reached the relay, with one request per call.
			assertEquals(List.of("/api/ListDevices", "/api/ConnectToDevice"), asked);
		} finally {
			dialog.remove("00000000000000aa");
			relay.stop(0);
			HttpsURLConnection.setDefaultSSLSocketFactory(saved);
		}
	}

	static void await(JLabel label, String text) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about 10 s, then asserts so a failure shows the text
		// last seen.
		for (int i = 0; i < 500 && !text.equals(label.getText()); i++)
			Thread.sleep(20);
		assertEquals(text, label.getText());
	}

	static <T extends Window> T window(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w))
				return type.cast(w);
		return null;
	}

	/**
	 * Searches depth first and returns the first match. A non-null text is compared through an
	 * AbstractButton cast, so text is only for button types.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			T found = k instanceof Container ? find((Container) k, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	// Key and certificate for device-relay.example made by keytool for this run only; trusted by the client side too.
	static SSLContext selfSignedContext() throws Exception {
		// The empty temp file is deleted so keytool creates the keystore at that path; waitFor
		// holds until keytool has finished.
		File ks = File.createTempFile("relay", ".p12");
		ks.delete();
		ks.deleteOnExit();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-alias", "relay", "-dname",
				"CN=device-relay.example", "-ext", "san=dns:device-relay.example", "-keystore", ks.getPath(), "-storepass", "testpass")
				.inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance(ks, "testpass".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "testpass".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as the trust store, so the client side accepts the self-signed
		// certificate.
		tmf.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ssl;
	}

	// Connects https://device-relay.example to 127.0.0.1:relayPort, whatever the name resolves to (nothing here).
	static SSLSocketFactory redirecting(SSLSocketFactory f) {
		return new SSLSocketFactory() {
			public Socket createSocket() {
				return new Socket() {
					// Ignores the requested address and connects to loopback at relayPort.
					public void connect(SocketAddress a, int timeout) throws IOException {
						super.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), relayPort), timeout);
					}
				};
			}
			// Wraps the connected socket in TLS under the requested host name, so the certificate
			// made for that name still matches.
			public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
				return f.createSocket(s, host, port, autoClose);
			}
			public String[] getDefaultCipherSuites() {
				return f.getDefaultCipherSuites();
			}
			public String[] getSupportedCipherSuites() {
				return f.getSupportedCipherSuites();
			}
			// The other overloads throw; the test expects connections to come only through
			// createSocket() and the layered overload above.
			public Socket createSocket(String host, int port) {
				throw new UnsupportedOperationException();
			}
			public Socket createSocket(String host, int port, InetAddress local, int localPort) {
				throw new UnsupportedOperationException();
			}
			public Socket createSocket(InetAddress host, int port) {
				throw new UnsupportedOperationException();
			}
			public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) {
				throw new UnsupportedOperationException();
			}
		};
	}

	// A second CONFIG sent while the first is unanswered: the first one's timeout must not fail the second.
	@Test
	public void earlierConfigTimeoutLeavesTheNewerOne() throws Exception {
		List<Boolean> results = new ArrayList<>();
		MqttClient client = MQTTManager.client;
		MQTTManager.client = connectedClient(false);
		try {
			MQTTManager.setConfig(new byte[] { 1 }, success -> {
			});
			// The first request's timeout task, taken before the second setConfig replaces it.
			Runnable first = (Runnable) MQTTManager.callbackTimeout;
			MQTTManager.setConfig(new byte[] { 2 }, success -> results.add(success));
			first.run(); // the first request's time runs out
			// This CONACK must complete the second request with true; the first callback adds
			// nothing, so results holds only the second outcome.
			MQTTManager.parse("{\"type\":" + MQTTManager.CONACK + "}");
		} finally {
			MQTTManager.client = client;
		}
		assertEquals(List.of(true), results);
	}

	@Test
	public void removingALicenseNotListedChangesNothing() {
		RemoteSnifferDialog dialog = window(RemoteSnifferDialog.class);
		int entries = dialog.content.getComponentCount();
		// The bb license is not listed, so the entry count must not change.
		dialog.remove("00000000000000bb");
		assertEquals(entries, dialog.content.getComponentCount());
	}

	// A client that is connected and publishes nowhere; with answer, the device acknowledges each CONFIG before publish() returns.
	static MqttClient connectedClient(boolean answer) throws Exception {
		// The client is only constructed, never connected; isConnected is forced to true so that
		// setConfig publishes.
		return new MqttClient("tcp://localhost:1883", "test", new MemoryPersistence()) {
			public boolean isConnected() {
				return true;
			}

			public void publish(String topic, MqttMessage message) {
				// With answer set, the CONACK is parsed on the calling thread before publish
				// returns.
				if (answer)
					MQTTManager.parse("{\"type\":" + MQTTManager.CONACK + "}");
			}
		};
	}
}
