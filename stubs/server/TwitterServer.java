/*
 * Stand-in for Twitter's API, reached through twitter4j's own settings (twitter4j.oauth.* and
 * twitter4j.restBaseURL): OAuth request token, authorize, access token and statuses/update.
 * Tokens and verifiers are its own; signatures are not checked.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import twitter4j.JSONObject;

public class TwitterServer extends StandInServer {
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Set<String> accessTokens = new HashSet<String>();
	public final List<String> statuses = new CopyOnWriteArrayList<String>();

	private TwitterServer() throws IOException {
	}

	public static TwitterServer start() throws IOException {
		TwitterServer server = new TwitterServer();
		System.setProperty("twitter4j.oauth.requestTokenURL", server.url + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", server.url + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", server.url + "/oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", server.url + "/1.1/");
		// twitter4j takes the JVM's http.proxyHost (the push server's) as its own unless told otherwise
		System.setProperty("twitter4j.http.proxyHost", "");
		return server;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		// OAuth parameters may come in the query, the form body or the Authorization header
		String path = exchange.getRequestURI().getPath();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> request = params(exchange.getRequestURI().getRawQuery(), "&");
		request.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&"));
		request.putAll(params(authorization == null ? null : authorization.replaceFirst("^OAuth ", ""), ","));
		String token = request.get("oauth_token");
		if (path.equals("/oauth/request_token") && request.containsKey("oauth_callback")) {
			token = newToken();
			callbacks.put(token, request.get("oauth_callback"));
			respond(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") && callbacks.containsKey(token)) {
			String callback = callbacks.remove(token);
			String verifier = newToken();
			verifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
			respond(exchange, 302, "");
		} else if (path.equals("/oauth/access_token") && verifiers.containsKey(token)
				&& verifiers.get(token).equals(request.get("oauth_verifier"))) {
			verifiers.remove(token);
			token = newToken();
			accessTokens.add(token);
			respond(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&user_id=1&screen_name=oldtale");
		} else if (path.equals("/1.1/statuses/update.json") && accessTokens.contains(token)) {
			String status = request.get("status");
			if (status == null || status.isEmpty()) {
				respond(exchange, 403, "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
				return;
			}
			statuses.add(status);
			respond(exchange, 200, "{\"id\":" + statuses.size() + ",\"text\":" + JSONObject.quote(status) + "}");
		} else {
			respond(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		}
	}
}
