/*
 * Stand-in for the push server (http://push-server.example/...), reached as the JVM's HTTP proxy
 * (http.proxyHost, http.proxyPort): it keeps the registration ids that registRegistrationID.cgi
 * receives.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer extends StandInServer {
	public final List<String> ids = new CopyOnWriteArrayList<String>();

	private PushServer() throws IOException {
	}

	public static PushServer start() throws IOException {
		PushServer server = new PushServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port));
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String id = params(uri.getRawQuery(), "&").get("id");
		if (!"push-server.example".equals(uri.getHost()) || !uri.getPath().endsWith("/registRegistrationID.cgi") || id == null) {
			respond(exchange, 404, "");
			return;
		}
		ids.add(id);
		respond(exchange, 200, "1\n");
	}
}
