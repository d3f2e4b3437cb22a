// Stand-in for the game's backend (backend.game-portal.example), which is the game's server and
// not part of these sources: it serves the sign-in POST that Login sends after the account site.
// It gives each key a uid and remembers the secret that key first came with.
// It speaks HTTPS with the key in javax.net.ssl.keyStore, which the build makes (target/backend.p12).
// Start it by hand, after a build, with: java -Djavax.net.ssl.keyStore=target/backend.p12
//   -Djavax.net.ssl.keyStorePassword=stand-in stubs/backend/gameportal/LoginBackend.java (port 443, as Login's PATH has none)
package gameportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class LoginBackend {
	public static final String PATH = "/backend-2.9/app/pay/kaixin_login.php";

	private final Map<String, String> secrets = new HashMap<String, String>();
	private final Map<String, Integer> uids = new HashMap<String, Integer>();

	public static HttpServer start(int port) throws Exception {
		final LoginBackend backend = new LoginBackend();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext(PATH, exchange -> backend.handle(exchange));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(443);
		System.out.println("backend stand-in on https://127.0.0.1:443" + PATH);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		byte[] answer = signIn(form.get("key"), form.get("secret")).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private synchronized String signIn(String key, String secret) {
		if (key == null || key.isEmpty() || secret == null || secret.isEmpty()) {
			return "{\"ret\":0,\"data\":{}}";
		}
		String known = secrets.putIfAbsent(key, secret);
		if (known != null && !known.equals(secret)) {
			return "{\"ret\":0,\"data\":{}}";
		}
		Integer uid = uids.computeIfAbsent(key, k -> uids.size() + 1);
		return "{\"ret\":1,\"data\":{\"uid\":\"" + uid + "\"}}";
	}
}
