// Stand-in for the operator's server that the Movit app talks to, for running and testing the
// app here: not the real service. It keeps PINs, accounts and balances in memory, prints the
// PIN it would send by SMS and the callbacks it would place, and answers form POSTs with plain
// text (JSON for a new account); a refusal is a 4xx with the reason as text.
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OperatorServer {

	private static final float AD_RATE = 2.5f;
	private static final String GATEWAY = "15550100";

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> pins = new HashMap<>();
	private final Map<String, String> emails = new HashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final List<String> callbacks = new ArrayList<>();
	private final HttpServer http;

	private static class Account {
		String login, password, phone, email;
		float balance;
	}

	private OperatorServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("Operator stand-in listening on http://localhost:" + port + "/");
	}

	public static OperatorServer start(int port) throws IOException {
		OperatorServer server = new OperatorServer(port);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized String pinFor(String phone) {
		return pins.get(digits(phone));
	}

	public synchronized float balanceOf(String login) {
		Account a = accounts.get(login);
		return a == null ? 0f : a.balance;
	}

	public synchronized List<String> callbacks() {
		return new ArrayList<>(callbacks);
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String answer;
		try {
			Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (ex.getRequestURI().getRawQuery() != null)
				p.putAll(form(ex.getRequestURI().getRawQuery()));
			synchronized (this) {
				answer = answer(ex.getRequestURI().getPath(), p);
			}
		} catch (Refusal r) {
			code = r.code;
			answer = r.getMessage();
		} catch (Exception e) {
			code = 400;
			answer = "Bad request.";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (answer.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String path, Map<String, String> p) {
		String phone = digits(p.get("phone"));
		switch (path) {
			case "/pin/request": {
				String email = p.getOrDefault("email", "");
				if (phone.isEmpty())
					throw new Refusal(400, "A phone number is required.");
				if (!email.contains("@"))
					throw new Refusal(400, "Please enter a valid email address.");
				String pin = String.format("%04d", random.nextInt(10000));
				pins.put(phone, pin);
				emails.put(phone, email);
				System.out.println("PIN for " + phone + ": " + pin);
				return "OK";
			}
			case "/pin/validate": {
				String pin = pins.get(phone);
				if (pin == null || !pin.equals(p.get("pin")))
					throw new Refusal(403, "Wrong PIN.");
				Account a = null;
				for (Account known : accounts.values())
					if (known.phone.equals(phone))
						a = known;
				if (a == null) {
					a = new Account();
					a.login = "mv" + phone;
					a.phone = phone;
					accounts.put(a.login, a);
				}
				a.password = token();
				a.email = emails.get(phone);
				String user = a.email.substring(0, a.email.indexOf('@'));
				return "{\"login\":\"" + a.login + "\",\"password\":\"" + a.password + "\",\"gatewayNumber\":\"" + GATEWAY
						+ "\",\"userName\":\"" + json(user) + "\",\"webLogin\":\"" + json(a.email) + "\",\"webPswd\":\"" + token() + "\"}";
			}
		}
		Account a = accounts.get(p.get("login"));
		if (a == null || !a.password.equals(p.get("password")))
			throw new Refusal(403, "Unknown account or wrong password.");
		switch (path) {
			case "/balance":
				return String.format(Locale.US, "%.2f USD", a.balance);
			case "/advrate":
				return String.valueOf(AD_RATE);
			case "/recharge": {
				float amount = Float.parseFloat(p.getOrDefault("amount", ""));
				if (!(amount > 0))
					throw new Refusal(400, "The amount must be positive.");
				a.balance += amount;
				return "OK";
			}
			case "/call": {
				String from = digits(p.get("from")), to = digits(p.get("to"));
				if (from.isEmpty() || to.isEmpty())
					throw new Refusal(400, "Both numbers are required.");
				String line = "connecting " + from + " with " + to;
				callbacks.add(line);
				System.out.println(line);
				return "OK";
			}
			default:
				throw new Refusal(404, "No such service.");
		}
	}

	@SuppressWarnings("serial")
	private static class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	private String token() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]+", "");
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", "");
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
