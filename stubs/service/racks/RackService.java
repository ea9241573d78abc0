// Stand-in for the rack service (a server these machines can't reach): a small HTTP server on
// 127.0.0.1 that answers the app's requests from the data file stubs/racks.txt.
package racks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers GET ...?mode=version with {"version": N} and GET ...?mode=spanning&centerLat=..&centerLong=..
 * &spanY=..&spanX=..&posLat=..&posLong=.. (microdegrees) with the racks inside centre ± span / 2,
 * each with its distance in metres from the position. Any other request gets 400.
 */
public class RackService implements HttpHandler {
	/** How many mode=spanning requests were answered. */
	public volatile int spanningRequests;

	private final HttpServer server;
	private final List<String[]> racks = new ArrayList<String[]>();
	private String version;

	/**
	 * Reads the data file and starts serving on a free port of 127.0.0.1.
	 */
	public RackService(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.startsWith("version=")) {
				version = line.substring(8).trim();
			} else if (!line.startsWith("#") && !line.trim().isEmpty()) {
				racks.add(line.split(";", 6));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/**
	 * The base URL that the app appends its parameters to.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/bysykkel?";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		String body;
		int status = 200;
		try {
			if ("version".equals(query.get("mode"))) {
				body = "{\"version\": " + version + "}";
			} else if ("spanning".equals(query.get("mode"))) {
				body = spanning(query);
				spanningRequests++;
			} else {
				throw new IllegalArgumentException("mode");
			}
		} catch (RuntimeException e) {
			status = 400;
			body = "Bad request: " + e.getMessage();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String spanning(Map<String, String> query) {
		double centerLat = micro(query, "centerLat"), centerLong = micro(query, "centerLong");
		double spanY = micro(query, "spanY"), spanX = micro(query, "spanX");
		double posLat = micro(query, "posLat"), posLong = micro(query, "posLong");
		StringBuilder json = new StringBuilder("{\"racks\":[");
		for (String[] rack : racks) {
			double lat = Double.parseDouble(rack[1]), lon = Double.parseDouble(rack[2]);
			if (Math.abs(lat - centerLat) > spanY / 2 || Math.abs(lon - centerLong) > spanX / 2)
				continue;
			if (json.charAt(json.length() - 1) == '}')
				json.append(',');
			json.append(String.format(Locale.ROOT,
					"{\"id\":%s,\"description\":\"%s\",\"latitude\":%s,\"longtitude\":%s,\"readyBikes\":%s,"
							+ "\"emptyLocks\":%s,\"distance\":%.0f}",
					rack[0], rack[5].replace("\\", "\\\\").replace("\"", "\\\""), rack[1], rack[2], rack[3], rack[4],
					distance(posLat, posLong, lat, lon)));
		}
		return json.append("]}").toString();
	}

	/** A parameter in microdegrees, as degrees. */
	private static double micro(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null)
			throw new IllegalArgumentException("missing " + name);
		return Integer.parseInt(value) / 1E6;
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}
}
