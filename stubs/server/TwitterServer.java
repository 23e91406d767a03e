/*
 * Stand-in for Twitter's API, reached through twitter4j's own settings (twitter4j.oauth.* and
 * twitter4j.restBaseURL): OAuth request token, authorize, access token (for a verifier, or over
 * https for xAuth's screen name and password) and statuses/update. Tokens, verifiers, accounts
 * and its https key are its own; signatures are not checked.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import twitter4j.JSONObject;

/**
 * Merges parameters from the query, the form body and the OAuth header, later ones winning, and
 * routes by path. Unlike Twitter, authorize redirects to the callback at once with no sign-in
 * page, every access token belongs to user id 1 and screen name oldtale, status ids just count the
 * statuses kept, and a repeated status is accepted. Anything unmatched gets 401 with code 89.
 * start also makes the JVM's default https socket factory trust only this key, for every later
 * https connection.
 */
public class TwitterServer extends StandInServer {
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Set<String> accessTokens = new HashSet<String>();
	public final List<String> statuses = new CopyOnWriteArrayList<String>();
	/** Screen names and their passwords, for xAuth. */
	public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();

	private TwitterServer() throws IOException {
	}

	public static TwitterServer start() throws IOException {
		TwitterServer server = new TwitterServer();
		System.setProperty("twitter4j.oauth.requestTokenURL", server.url + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", server.url + "/oauth/authorize");
		// twitter4j sends xAuth only over https
		System.setProperty("twitter4j.oauth.accessTokenURL", server.https() + "/oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", server.url + "/1.1/");
		// twitter4j takes the JVM's http.proxyHost (the push server's) as its own unless told otherwise
		System.setProperty("twitter4j.http.proxyHost", "");
		return server;
	}

	/** An https listener with this handler, on a key made here that this JVM's https connections trust. */
	private String https() throws IOException {
		File keys = new File(Files.createTempDirectory("twitter").toFile(), "keys.p12");
		char[] password = "stand-in".toCharArray();
		try {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-alias", "twitter", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
					"-keystore", keys.getPath(), "-storepass", "stand-in").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			KeyStore store = KeyStore.getInstance(keys, password);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(store, password);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsServer https = HttpsServer.create();
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			return "https://127.0.0.1:" + listen(https);
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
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
		} else if (path.equals("/oauth/access_token") && (verifiers.containsKey(token)
				&& verifiers.get(token).equals(request.get("oauth_verifier")) || request.containsKey("x_auth_password")
				&& request.get("x_auth_password").equals(accounts.get(request.get("x_auth_username"))))) {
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
