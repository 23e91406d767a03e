/*
 * Stand-ins for the servers that OldTale talks to, which can't be had here: each one is a small
 * HTTP server on this machine's loopback address, and start() points the app's setting at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

abstract class StandInServer implements HttpHandler {
	final int port;
	final String url;

	StandInServer() throws IOException {
		port = listen(HttpServer.create());
		url = "http://127.0.0.1:" + port;
	}

	/** Binds the listener to this machine's loopback address and starts it with this handler; answers its port. */
	int listen(HttpServer http) throws IOException {
		http.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this);
		http.start();
		return http.getAddress().getPort();
	}

	/** Parameters "name=value" between separators, percent-decoded; quotes around a value go. */
	static Map<String, String> params(String text, String separator) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split(separator)) {
			String[] nameValue = pair.trim().split("=", 2);
			if (nameValue.length == 2) {
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue[1].replaceAll("^\"|\"$", ""), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static void respond(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
