/*
 * Stand-in for the game server's purchase CGIs, at the address that libgame's
 * nativeGetServerDomain answers (the system property oldtale.server). It keeps each terminal's
 * points. purchaseAndroid.cgi adds the points that the product id's digits give and answers 1,
 * the points now, the points added; purchaseTale.cgi adds none and answers 1, the points added,
 * the points now. A product with no points is answered 0.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer extends StandInServer {
	private static final Pattern PURCHASE = Pattern.compile("/server/purchase(Android|Tale)\\.cgi(.*)&pid=(.*)");
	private final Map<String, Integer> points = new HashMap<String, Integer>();

	private GameServer() throws IOException {
	}

	public static GameServer start() throws IOException {
		GameServer server = new GameServer();
		System.setProperty("oldtale.server", server.url);
		return server;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Matcher purchase = PURCHASE.matcher(exchange.getRequestURI().toString());
		if (!purchase.matches()) {
			respond(exchange, 404, "");
		} else if (purchase.group(1).equals("Tale")) {
			respond(exchange, 200, "1\n0\n" + points.getOrDefault(purchase.group(2), 0) + "\n");
		} else if (purchase.group(3).matches("\\D*")) {
			respond(exchange, 200, "0\n");
		} else {
			int addPoint = Integer.parseInt(purchase.group(3).replaceAll("\\D", ""));
			int nowPoint = points.merge(purchase.group(2), addPoint, Integer::sum);
			respond(exchange, 200, "1\n" + nowPoint + "\n" + addPoint + "\n");
		}
	}
}
