/*
 * Links this program to a remote device through an HTTPS relay and an MQTT broker. connect posts a
 * license key on a background thread, reads the broker, topics and credentials from the JSON
 * reply, and passes them to connectMQTT. connectMQTT opens an SSL session, starts a keep-alive
 * timer, subscribes and pushes the filter config. Incoming payloads go through parse, which
 * switches on a numeric type: CONACK completes a pending setConfig callback, and DATA decodes
 * base64 frames for Main.parse. All state is static, so there is one session at a time, and send
 * returns false until connectMQTT has connected.
 */
package com.telmevo.mdbcontroller.remotesniffer;

import com.telmevo.mdbcontroller.Main;
import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.commands.Message;
import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class MQTTManager {

	/**
	 * Codes carried in the JSON "type" field in both directions; parse switches on them, while
	 * relayOn and relayOff send 6 and 7, which are outside this set.
	 */
	public static final byte START = 0;
	public static final byte DISCONNECT = 1;
	public static final byte CONFIG = 2;
	public static final byte CONACK = 3;
	public static final byte DATA = 4;
	public static final byte KEEP_ALIVE = 5;

	/**
	 * Milliseconds that setConfig waits for a CONACK before it reports failure.
	 */
	public static final long CONFIG_TIMEOUT = 10000;

	static MqttConnectOptions connOpts;

	static MqttClient client;

	static String publishTopic;
	static String subscribeTopic;

	static String clientId;

	static final int qos = 0;

	static ScheduledFuture<?> keepAlive;

	/**
	 * The pending setConfig callback and its timeout are set together in setConfig and cleared
	 * together. Only one can be pending: a new setConfig replaces the old one.
	 */
	static ConnectionCallback lastConfigCallback;

	static ScheduledFuture<?> callbackTimeout;

	/**
	 * Returns at once; the callback runs later on the worker thread. It gets false on a non-200
	 * reply or on any exception, including a JSON reply that lacks a key and a failure inside
	 * connectMQTT.
	 */
	public static void connect(String license, ConnectionCallback callback) {
		new Thread("MQTT device connector") {

			public void run() {
				HttpsURLConnection con = null;
				try {
					URL url = new URL("https://device-relay.example/api/ConnectToDevice");
					con = (HttpsURLConnection) url.openConnection();
					con.setConnectTimeout(5000);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type", "application/json");
					JSONObject jobj = new JSONObject();
					jobj.put("license", license);

					String body = jobj.toString();
					// Send post request
					con.setDoOutput(true);
					DataOutputStream wr = new DataOutputStream(con.getOutputStream());
					wr.writeBytes(body);
					wr.flush();
					wr.close();

					// getResponseCode sends the request and blocks until the reply status arrives;
					// only the connect step has the 5 s timeout.
					int responseCode = con.getResponseCode();
					Logger.log(4, "Connect to device", "Post body : " + body);
					Logger.log(4, "Connect to device", "Response Code : " + responseCode);

					if (responseCode == 200) {
						BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
						String inputLine;
						StringBuffer response = new StringBuffer();

						while ((inputLine = in.readLine()) != null) {
							response.append(inputLine);
						}
						in.close();

						JSONObject json = new JSONObject(response.toString());

						// the broker password is left out of the log
						JSONObject loggable = new JSONObject(response.toString());
						loggable.remove("password");
						Logger.log(4, "Connect to device", "Response body : " + loggable.toString());

						// Every one of the seven keys must be present, or getString or getInt
						// throws and the catch below reports false.
						MQTTManager.connectMQTT(json.getString("broker"), json.getInt("port"),
								json.getString("pubTopic"), json.getString("subTopic"), json.getString("username"),
								json.getString("password"), json.getString("clientId"), callback);
					} else {
						callback.finished(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					callback.finished(false);
				} finally {
					if (con != null)
						con.disconnect();
				}
			}

		}.start();
	}

	/**
	 * Throws MqttException when client creation, connect or subscribe fails, and the caller's
	 * catch turns this into finished(false).
	 */
	static void connectMQTT(String broker, int port, String pubTopic, String subTopic, String username,
			String password, String clientId, ConnectionCallback callback) throws MqttException {

		MQTTManager.clientId = clientId;

		client = new MqttClient("ssl://" + broker + ":" + port, clientId);

		MQTTManager.publishTopic = pubTopic;
		MQTTManager.subscribeTopic = subTopic;

		connOpts = new MqttConnectOptions();

		// Sets a last-will message: if the session drops without a clean disconnect, the broker
		// publishes type 1 with this client id on the publish topic, not retained.
		connOpts.setWill(pubTopic, ("{\"id\":\"" + clientId + "\" ,\"type\":" + DISCONNECT + "}").getBytes(), qos,
				false);
		// With a clean session the broker keeps no subscriptions between connects, so the
		// subscribe below must follow every connect.
		connOpts.setCleanSession(true);

		connOpts.setPassword(password.toCharArray());
		connOpts.setUserName(username);

		connOpts.setAutomaticReconnect(true);

		client.connect(connOpts);

		if (!client.isConnected()) {
			callback.finished(false);

			return;
		}

		// Cancels a keep-alive left from an earlier session, so only one timer sends keep-alives.
		if (keepAlive != null && !keepAlive.isCancelled()) {
			keepAlive.cancel(false);
		}

		// Sends type 5 every 30 minutes after a first 30-minute delay. send returns false quietly
		// if the client has disconnected by then.
		keepAlive = Main.timer.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				send("{\"id\":\"" + MQTTManager.clientId + "\", \"type\":" + KEEP_ALIVE + "}");
			}
		}, 30, 30, TimeUnit.MINUTES);

		// The listener runs on the MQTT client's callback thread. The catch keeps one bad payload
		// from throwing out of messageArrived.
		client.subscribe(subscribeTopic, new IMqttMessageListener() {

			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				try {

					Logger.log(4, "MQTTManager", "Message received, topic:" + topic + " QOS:"
							+ message.getQos());

					parse(new String(message.getPayload()));

					message.clearPayload();

					Logger.log(4, "MQTTManager", "Clearing payload");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	
		
		// Pushes the current filter config once the subscription exists, so that the CONACK reply
		// can be received. The empty callback ignores the outcome.
		setConfig(RemoteSnifferFilter.serializeConfig(), new ConnectionCallback() {
			
			@Override
			public void finished(boolean success) {
				
			}
		});

		// Success is reported as soon as the session is connected and subscribed, without waiting
		// for the config acknowledgement.
		callback.finished(true);
	}

	/**
	 * Expects a JSON object with an integer "type". Text that is not JSON throws to the caller,
	 * and a type that is not listed in the switch is ignored.
	 */
	public static void parse(String message) {
		Logger.log(4, "MQTTManager", "Receiving message: " + message);

		if (message == null) {
			return;
		}

		JSONObject obj = new JSONObject(message);

		if (obj.isEmpty()) {
			return;
		}

		// The cast needs a JSON integer. byteValue keeps the low eight bits, so 260 would be read
		// as 4 (DATA).
		switch (((Integer) obj.get("type")).byteValue()) {
		case CONACK:
			// Shares the class lock with the setConfig timeout, so only one of CONACK and the
			// timeout fires the callback: whichever clears lastConfigCallback first.
			synchronized (MQTTManager.class) {
				if (lastConfigCallback != null) {
					callbackTimeout.cancel(false);
					
					callbackTimeout = null;
					
					lastConfigCallback.finished(true);
					lastConfigCallback = null;
				}
			}
			break;
		case DATA:

			if (!obj.has("data")) {
				return;
			}

			JSONArray arr = obj.getJSONArray("data");

			if (arr == null) {
				return;
			}

			List<Object> items = arr.toList();

			for (Object o : items) {
				String s = (String) o;

				try {
					// Frame layout: bytes 0-7 timestamp, byte 8 state, byte 9 type; for NORM, byte
					// 10 holds the length and the payload starts at byte 11. Only decoding errors
					// are caught here, so an index error leaves parse.
					byte[] bytes = Base64.decode(s);

					// 8 bytes big-endian timestamp, then direction byte and type byte
					long timestamp = 0;

					for (int i = 0; i < 8; i++) {
						// Accumulates big-endian bytes; a frame starting 00 00 00 00 00 00 01 2C
						// gives 300, which is passed on as 30000.
						timestamp = (timestamp << 8) + (bytes[i] & 0xff);
					}

					byte state = bytes[8];

					byte direction;

					// Bit 7 of state selects the direction: 0x80 is inbound and 0x05 is outbound.
					// The full state byte is still passed on.
					if (((state >> 7) & 1) == 1) {
						direction = Message.DIR_IN;
					} else {
						direction = Message.DIR_OUT;
					}

					byte type = bytes[9];

					if (type == Message.NORM) {

						byte cmdLength = bytes[10];

						byte[] cmdBuffer = new byte[cmdLength];

						// Copies cmdLength bytes from offset 11; a length of 3 copies bytes 11 to
						// 13.
						System.arraycopy(bytes, 11, cmdBuffer, 0, cmdBuffer.length);

						Main.parse(timestamp * 100, direction, type, cmdBuffer, state);
					} else {
						// Types other than NORM carry no payload, so null goes to Main.parse.
						Main.parse(timestamp * 100, direction, type, null, state);
					}

				} catch (Base64DecodingException e) {
					e.printStackTrace();
				}

			}
			// The table is refreshed once per DATA message, after all its frames are parsed.
			Main.updateTable();
			break;

		case START:
			break;
		case DISCONNECT:
			// Disconnects on a new thread, away from the MQTT callback thread, from which the
			// client's disconnect may not be called.
			new Thread("Disconnector") {
				public void run() {
					RemoteSnifferDialog.disconnectCurrent();
					Logger.log(4, "MQTTManager", "Device disconnected, disconnecting too!");
				}
			}.start();
			break;
		case CONFIG:
			break;
		case KEEP_ALIVE:
			break;
		}
	}

	/**
	 * Sends the config base64-encoded as a type 2 message. The callback gets true when parse sees
	 * CONACK, false after CONFIG_TIMEOUT, and false at once if the client is offline or the
	 * publish fails.
	 */
	public static void setConfig(byte[] config, ConnectionCallback callback) {
		if (client == null || !client.isConnected()) {
			callback.finished(false);
			return;
		}

		JSONObject obj = new JSONObject();
		obj.put("id", clientId);
		obj.put("type", CONFIG);
		obj.put("config", org.eclipse.paho.client.mqttv3.internal.websocket.Base64.encodeBytes(config));

		// Cancels the earlier timeout; the earlier callback is replaced below and is never called.
		if (callbackTimeout != null) {
			callbackTimeout.cancel(false);
		}

		lastConfigCallback = callback;

		callbackTimeout = Main.timer.schedule(new Runnable() {

			@Override
			public void run() {
				synchronized (MQTTManager.class) {
					// Identity check: if a CONACK or a later setConfig has already taken this
					// callback, the timeout does nothing.
					if (lastConfigCallback != callback) {
						return;
					}
					lastConfigCallback.finished(false);
					lastConfigCallback = null;
					callbackTimeout = null;
				}
			}
		}, CONFIG_TIMEOUT, TimeUnit.MILLISECONDS);

		// The pending state is set before sending, so a fast CONACK finds the callback. On a
		// publish failure it is undone and false is reported.
		if (!send(obj.toString())) {
			callbackTimeout.cancel(false);
			callbackTimeout = null;
			lastConfigCallback = null;
			callback.finished(false);
		}

	}

	/**
	 * Does nothing if no session is connected. Otherwise it stops the keep-alive, tells the peer
	 * type 1, and then closes the client.
	 */
	public static void disconnect() {
		if (client == null || !client.isConnected()) {
			return;
		}

		if (keepAlive != null && !keepAlive.isCancelled()) {
			keepAlive.cancel(false);

			keepAlive = null;
		}

		JSONObject obj = new JSONObject();
		obj.put("id", clientId);
		obj.put("type", DISCONNECT);

		// Must come before client.disconnect, because send refuses once the client is offline. A
		// clean disconnect also means the broker does not publish the will.
		send(obj.toString());

		try {
			client.disconnect();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns whether the publish was accepted, not whether the device switched.
	 */
	public static boolean relayOn(){
		return send("{\"id\":\"" + clientId + "\",\"type\":6}");

	}
	
	public static boolean relayOff(){
		return send("{\"id\":\"" + clientId + "\",\"type\":7}");

	}

	/**
	 * Returns false with no client, with a client that is not connected, or when publish throws;
	 * true only means the client took the message.
	 */
	public static boolean send(String msg) {
		if (client == null || !client.isConnected()) {
			return false;
		}

		Logger.log(4, "MQTTManager", "Sending message: " + msg);

		// The payload bytes use the platform default charset.
		MqttMessage message = new MqttMessage(msg.getBytes());
		try {
			client.publish(publishTopic, message);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Can be called from the connector thread, the timer thread or the MQTT callback thread, not
	 * only the UI thread.
	 */
	public interface ConnectionCallback {
		public void finished(boolean success);
	}

}
