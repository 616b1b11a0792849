// Stand-in for the outside service at https://device-relay.example (127.0.0.1:443): the firmware server (LatestFirmware, /firmware/<file>),
// the licence server (GetLicense, always refused), the remote sniffer relay (ListDevices, ConnectToDevice) and, behind the relay, the remote
// sniffer devices themselves (one MQTT client each on the mosquitto broker at device-relay.example:8883).
// Usage: java -cp <paho mqttv3 jar>:<org.json jar> Service.java <keystore.p12> <password> <firmware dir> <registry> <traffic> <mqtt user> <mqtt password>
// Firmware: the .bin files of the folder, the version is the number ending the name (mdb-usb-1301.bin -> 1301). Registry lines: "<licence> <device id>".
// Traffic lines as the MDB-USB interface prints them: x,<state hex>,<timestamp in 100 us>,<hex|ACK|NACK|RET|RESET>[,<hex>]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class Service {
	static final String HOST = "device-relay.example";
	static final Pattern BIN = Pattern.compile(".*?(\\d+)\\.bin");
	static String[] arg;
	static Map<String, Device> devices = new LinkedHashMap<>();
	static AtomicInteger sessions = new AtomicInteger();

	interface Handler {
		void handle(HttpExchange ex, String body) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		arg = args;
		for (String line : Files.readAllLines(new File(args[3]).toPath())) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 2 && !f[0].startsWith("#")) devices.put(f[0].toLowerCase(), new Device(f[1]));
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			ks.load(in, args[1].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[1].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());

		route(server, "/api/LatestFirmware", "GET", (ex, body) -> {
			File best = latestFirmware();
			if (best == null) {
				json(ex, 404, new JSONObject().put("error", "no firmware"));
			} else {
				json(ex, 200, new JSONObject().put("version", version(best)).put("url", "https://" + HOST + "/firmware/" + best.getName()));
			}
		});
		route(server, "/firmware/", "GET", (ex, body) -> {
			File f = new File(arg[2], ex.getRequestURI().getPath().substring("/firmware/".length()));
			if (!f.getName().matches("[\\w.-]+\\.bin") || !f.getParentFile().equals(new File(arg[2])) || !f.isFile()) {
				json(ex, 404, new JSONObject().put("error", "no such file"));
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			reply(ex, 200, Files.readAllBytes(f.toPath()));
		});
		route(server, "/api/GetLicense", "POST", (ex, body) -> {
			log("licence asked for uid " + new JSONObject(body).opt("uid") + ": refused");
			json(ex, 403, new JSONObject().put("error", "no licence for this device"));
		});
		route(server, "/api/ListDevices", "POST", (ex, body) -> {
			JSONArray answer = new JSONArray();
			for (Object l : new JSONObject(body).getJSONArray("licenseList")) {
				Device d = devices.get(l.toString().toLowerCase());
				if (d != null) answer.put(new JSONObject().put("license", l).put("deviceId", d.id).put("state", d.state()));
			}
			json(ex, 200, answer);
		});
		route(server, "/api/ConnectToDevice", "POST", (ex, body) -> {
			Device d = devices.get(new JSONObject(body).getString("license").toLowerCase());
			if (d == null) {
				json(ex, 404, new JSONObject().put("error", "unknown licence"));
			} else if (d.state() == 0) {
				json(ex, 503, new JSONObject().put("error", "device offline"));
			} else {
				json(ex, 200, new JSONObject().put("broker", HOST).put("port", 8883).put("pubTopic", d.topic("to")).put("subTopic", d.topic("from"))
						.put("username", arg[5]).put("password", arg[6]).put("clientId", "mdbc-" + d.id + "-" + sessions.incrementAndGet()));
			}
		});
		List<Thread> online = new ArrayList<>();
		for (Device d : devices.values()) online.add(d.start());
		for (Thread t : online) t.join(10000);
		server.start();
		log("listening on 127.0.0.1:443, firmware " + latestFirmware() + ", " + devices.size() + " device(s)");
	}

	static void route(HttpsServer server, String path, String method, Handler h) {
		server.createContext(path, ex -> {
			try {
				log(ex.getRequestMethod() + " " + ex.getRequestURI());
				if (!ex.getRequestMethod().equals(method)) {
					json(ex, 405, new JSONObject().put("error", "method not allowed"));
				} else {
					h.handle(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					json(ex, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
				} catch (Exception ignored) {
				}
			} finally {
				ex.close();
			}
		});
	}

	static void json(HttpExchange ex, int code, Object body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		reply(ex, code, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange ex, int code, byte[] body) throws Exception {
		log("-> " + code + " (" + body.length + " bytes)");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	static File latestFirmware() {
		File best = null;
		File[] files = new File(arg[2]).listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (BIN.matcher(f.getName()).matches() && (best == null || version(f) > version(best))) best = f;
		}
		return best;
	}

	static int version(File f) {
		Matcher m = BIN.matcher(f.getName());
		m.matches();
		return Integer.parseInt(m.group(1));
	}

	static void log(String s) {
		System.out.println(LocalTime.now() + " " + s);
	}

	// A remote sniffer: gets CONFIG (answers CONACK and starts its replay), DISCONNECT (stops), KEEP_ALIVE, relay on/off (6/7).
	static class Device {
		final String id;
		MqttClient client;
		final ExecutorService worker = Executors.newSingleThreadExecutor();
		volatile boolean session;
		volatile int generation;

		Device(String id) {
			this.id = id;
		}

		String topic(String way) {
			return "relay/" + id + "/" + way;
		}

		int state() {
			return client == null || !client.isConnected() ? 0 : session ? 2 : 1;
		}

		Thread start() {
			Thread t = new Thread(() -> {
				while (true) {
					try {
						MqttClient c = new MqttClient("ssl://" + HOST + ":8883", "device-" + id, new MemoryPersistence());
						MqttConnectOptions o = new MqttConnectOptions();
						o.setUserName(arg[5]);
						o.setPassword(arg[6].toCharArray());
						o.setAutomaticReconnect(true);
						o.setCleanSession(false);
						c.connect(o);
						c.subscribe(topic("to"), (topic, m) -> worker.execute(() -> received(new String(m.getPayload(), StandardCharsets.UTF_8))));
						client = c;
						log(id + ": online on the broker");
						return;
					} catch (Exception e) {
						log(id + ": broker not reachable (" + e + "), retrying");
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ignored) {
						}
					}
				}
			}, "device " + id);
			t.start();
			return t;
		}

		// Handled off paho's callback thread: a publish from inside messageArrived waits for that thread and never returns.
		void received(String message) {
			try {
				handle(new JSONObject(message));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		void handle(JSONObject m) throws Exception {
			switch (m.getInt("type")) {
			case 2:
				byte[] config = Base64.getMimeDecoder().decode(m.optString("config"));
				log(id + ": CONFIG from " + m.opt("id") + ", " + config.length / 2 + " filter entries " + HexFormat.of().formatHex(config));
				send(new JSONObject().put("id", id).put("type", 3));
				if (!session) {
					session = true;
					int g = ++generation;
					new Thread(() -> replay(g), "replay " + id).start();
				}
				break;
			case 1:
				log(id + ": DISCONNECT from " + m.opt("id"));
				session = false;
				generation++;
				break;
			case 5:
				log(id + ": keep alive from " + m.opt("id"));
				break;
			case 6:
				log(id + ": relay on");
				break;
			case 7:
				log(id + ": relay off");
				break;
			default:
				log(id + ": ignored " + m);
			}
		}

		void send(JSONObject m) throws Exception {
			client.publish(topic("from"), m.toString().getBytes(StandardCharsets.UTF_8), 0, false);
		}

		// Publishes the traffic file as DATA messages, paced by its timestamps, records due within 20 ms going in one message.
		void replay(int g) {
			try {
				List<String> batch = new ArrayList<>();
				long first = -1, start = System.nanoTime();
				int sent = 0;
				for (String line : Files.readAllLines(new File(arg[4]).toPath())) {
					String[] f = line.trim().split(",");
					if (f.length < 4 || !f[0].equals("x")) continue;
					long ts = Long.parseLong(f[2]);
					first = first < 0 ? ts : first;
					long wait = start + (ts - first) * 100_000 - System.nanoTime();
					if (wait > 20_000_000) {
						sent += flush(batch, g);
						Thread.sleep(wait / 1_000_000);
					}
					if (g != generation) return;
					batch.add(Base64.getEncoder().encodeToString(record(f, ts)));
				}
				sent += flush(batch, g);
				log(id + ": replay done, " + sent + " records sent");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		int flush(List<String> batch, int g) throws Exception {
			int n = batch.size();
			if (n > 0 && g == generation) send(new JSONObject().put("id", id).put("type", 4).put("data", new JSONArray(batch)));
			batch.clear();
			return n;
		}

		// 8-byte big-endian timestamp (100 us), state byte (bit 7 set: from a peripheral), type (0 ACK, 1 RET, 2 NAK, 3 data, 4 reset), length, data
		static byte[] record(String[] f, long ts) {
			int state = Integer.parseInt(f[1], 16);
			int type = List.of("ACK", "RET", "NACK", "x", "RESET").indexOf(f[3]);
			type = type < 0 ? 3 : type;
			String hex = type != 3 ? "" : (state & 0x80) == 0 && f.length > 4 ? f[3] + f[4] : f[3];
			byte[] data = HexFormat.of().parseHex(hex);
			return ByteBuffer.allocate(11 + data.length).putLong(ts).put((byte) state).put((byte) type).put((byte) data.length).put(data).array();
		}
	}
}
