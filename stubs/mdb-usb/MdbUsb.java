// Stand-in for the MDB-USB interface (serial side): speaks its ASCII line protocol on one end of a socat pseudo-terminal pair,
// replays a sniff traffic file (X,1) and answers master-mode requests (R,...) from a response file.
// Usage: java MdbUsb.java <pty-path> <version> <uid> <traffic-file> <response-file>
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MdbUsb {

	static OutputStream out;
	static Thread replay;
	static boolean master;
	static List<String> traffic;
	static final List<String[]> responses = new ArrayList<>();
	static final Map<String, Integer> turns = new HashMap<>();

	public static void main(String[] args) throws IOException {
		String version = args[1], uid = args[2];
		traffic = lines(args[3]);
		for (String l : lines(args[4])) {
			String[] p = l.split("\\s+");
			responses.add(new String[] { p[0].toUpperCase(), p[1].toUpperCase() });
		}
		out = new FileOutputStream(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.US_ASCII));
		System.out.println("MDB-USB stand-in on " + args[0] + " (v" + version + ", uid " + uid + ", " + traffic.size() + " traffic lines, "
				+ responses.size() + " responses)");
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty())
				continue;
			System.out.println("< " + line);
			if (line.equals("V")) {
				send("v," + version + "," + uid);
			} else if (line.matches("[A-Za-z],.*")) {
				char c = line.charAt(0);
				String arg = line.substring(2);
				if (c == 'R') {
					if (master)
						send("p," + answer(arg.replace(",", "").toUpperCase()));
					continue;
				}
				if (c == 'X') {
					stopReplay();
				} else if (c == 'M') {
					master = arg.equals("1");
					turns.clear();
				} else if (c == 'L') {
					System.out.println("RELAY " + (arg.equals("1") ? "ON" : "OFF"));
				}
				send(Character.toLowerCase(c) + ",ACK");
				// the replay starts after the acknowledgement, as the interface sends no traffic before it
				if (c == 'X' && arg.equals("1")) {
					replay = new Thread(MdbUsb::replay);
					replay.start();
				}
			}
		}
		System.out.println("Port closed");
		stopReplay();
	}

	static String answer(String request) {
		for (String[] r : responses) {
			if (!request.startsWith(r[0]))
				continue;
			List<String> list = new ArrayList<>();
			for (String[] s : responses)
				if (s[0].equals(r[0]))
					list.add(s[1]);
			int turn = turns.merge(r[0], 1, Integer::sum) - 1;
			return list.get(Math.min(turn, list.size() - 1));
		}
		return "NACK";
	}

	static void replay() {
		long start = System.nanoTime(), first = -1;
		try {
			for (String l : traffic) {
				long ts = Long.parseLong(l.split(",")[2]);
				if (first == -1)
					first = ts;
				long wait = (start + (ts - first) * 100_000 - System.nanoTime()) / 1_000_000;
				Thread.sleep(Math.max(wait, 0));
				send(l);
			}
			System.out.println("Traffic replay finished");
		} catch (InterruptedException e) {
			System.out.println("Traffic replay stopped");
		}
	}

	static void stopReplay() {
		if (replay != null)
			replay.interrupt();
		replay = null;
	}

	static synchronized void send(String line) {
		System.out.println("> " + line);
		try {
			out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static List<String> lines(String file) throws IOException {
		List<String> list = new ArrayList<>();
		for (String l : Files.readAllLines(Paths.get(file))) {
			l = l.replaceAll("#.*", "").trim();
			if (!l.isEmpty())
				list.add(l);
		}
		return list;
	}
}
