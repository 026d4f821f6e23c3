// Stand-in for the tokenization service that messageParsing.getTokenFromProvider posts each card to.
// Run with one argument, the port (0 for a free one): it listens on 127.0.0.1 and prints the URL to
// set as Tokenization_System_URL.
package tokenization;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.json.JSONObject;

public class TokenizationService {

	public static final String PATH = "/tokens";

	public static void main(String[] args) throws IOException {
		System.out.println(start(Integer.parseInt(args[0])));
	}

	/**
	 * Starts the service and returns its URL.
	 */
	public static String start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, TokenizationService::answer);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	/**
	 * TP and AX cards get 400 with their cardType, a PAN that is not all digits 400 alone, any
	 * other card 200 with its token and mask.
	 */
	private static void answer(HttpExchange exchange) throws IOException {
		JSONObject card = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("bankCard");
		String scheme = card.optString("scheme");
		String pan = card.optString("personalAccountNumber");
		JSONObject response = new JSONObject();
		int status = 400;
		if (scheme.equals("TP") || scheme.equals("AX")) {
			response.put("cardType", "PC" + scheme);
		} else if (pan.matches("\\d+")) {
			status = 200;
			response.put("token", token(pan));
			response.put("mask", mask(pan));
		}
		byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// All but the first 6 and the last 4 digits become X.
	private static String mask(String pan) {
		StringBuilder masked = new StringBuilder(pan);
		for (int i = 6; i < pan.length() - 4; i++) {
			masked.setCharAt(i, 'X');
		}
		return masked.toString();
	}

	// The same PAN always gets the same token, and another PAN another one.
	private static String token(String pan) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(pan.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest, 0, 8);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
