/*
 * Stand-in for the company's time-card web service (/API/mcard/v2.00/*.asp), which can't be had
 * here: the JDK's HTTP server on 127.0.0.1, keeping all it is sent in memory. Its employees are in
 * stubs/timecard/employees.csv (userid,employno,cname,departname); the SMS key is printed here.
 * From the project's root: java stubs/timecard/TimeCardServer.java <port>
 */
package timecard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TimeCardServer {

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	// "userid/employno" -> employee row, and the last SMS key made for it
	private final Map<String, String[]> employees = new HashMap<>();
	private final Map<String, String> keys = new HashMap<>();
	// uuid issued -> entries, queued notices, set position
	private final Map<String, List<String>> entries = new HashMap<>();
	private final Map<String, List<String>> notices = new HashMap<>();
	private final Map<String, String> positions = new HashMap<>();

	public TimeCardServer(int port) throws IOException {
		for (String line : Files.readAllLines(Path.of("stubs/timecard/employees.csv"))) {
			String[] row = line.split(",");
			employees.put(row[0] + "/" + row[1], row);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/API/mcard/v2.00/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		TimeCardServer stand_in = new TimeCardServer(Integer.parseInt(args[0]));
		System.out.println("Time-card stand-in: -Ddigitimes.server=http://127.0.0.1:" + stand_in.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The SMS that the employee's phone gets: the last key made for that employee.
	 */
	public synchronized String smsKey(String userid, String employno) {
		return keys.get(userid + "/" + employno);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			form.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		}
		String path = exchange.getRequestURI().getPath();
		String reply = answer(path.substring(path.lastIndexOf('/') + 1), form);
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String answer(String page, Map<String, String> form) {
		String employee = form.get("Userid") + "/" + form.get("EmployNo");
		if (page.equals("verify1.asp")) {
			if (!employees.containsKey(employee)) {
				return json(false, "Unknown employee");
			}
			String key = String.format("%06d", random.nextInt(1000000));
			keys.put(employee, key);
			System.out.println("SMS to " + employee + ": your key is " + key);
			return json(true, "Key sent by SMS");
		}
		if (page.equals("verify2.asp")) {
			String key = keys.get(employee);
			if (key == null || !key.equals(form.get("sms_key"))) {
				return json(false, "Wrong key");
			}
			keys.remove(employee);
			String[] row = employees.get(employee);
			String uuid = UUID.randomUUID().toString();
			entries.put(uuid, new ArrayList<>());
			notices.put(uuid, new ArrayList<>());
			return json(true, "Verified", "uuid", uuid, "cname", row[2], "departname", row[3]);
		}
		String uuid = form.get("uuid");
		if (!entries.containsKey(uuid)) {
			return json(false, "Unknown device: verify first");
		}
		switch (page) {
			case "setTimeCard.asp":
				String confirm = form.get("Confirm");
				String wtime = form.getOrDefault("wtime", "");
				if ("3".equals(confirm) && wtime.isEmpty()) {
					return json(false, "A leave request needs a time");
				}
				String kind = "3".equals(confirm) ? "leave" : "2".equals(confirm) ? "make-up punch" : "punch";
				StringBuilder entry = new StringBuilder(wtime.isEmpty() ? new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) : wtime);
				entry.append(' ').append(kind);
				for (String field : new String[]{"wtype", "Confirm", "lat", "lng", "gpstime", "acy", "reason", "reasonNotice"}) {
					if (form.containsKey(field)) {
						entry.append(' ').append(field).append('=').append(form.get(field));
					}
				}
				entries.get(uuid).add(entry.toString());
				notices.get(uuid).add("Accepted: " + entry);
				return json(true, "Recorded: " + entry);
			case "getTimeCard.asp":
				List<String> list = entries.get(uuid);
				return json(true, list.isEmpty() ? "No entries" : String.join("\n", list));
			case "setAddress.asp":
				String position = form.get("Lat") + "," + form.get("lng");
				positions.put(uuid, position);
				notices.get(uuid).add("Set position changed to " + position);
				return json(true, "Set position: " + position);
			case "getMessage.asp":
				List<String> queued = notices.get(uuid);
				String text = queued.isEmpty() ? "No messages" : String.join("\n", queued);
				queued.clear();
				return json(true, text);
			default:
				return null;
		}
	}

	private static String json(boolean result, String msg, String... more) {
		StringBuilder json = new StringBuilder("{\"result\":" + result + ",\"msg\":" + quote(msg));
		for (int i = 0; i < more.length; i += 2) {
			json.append(',').append(quote(more[i])).append(':').append(quote(more[i + 1]));
		}
		return json.append('}').toString();
	}

	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c < ' ') {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}
}
