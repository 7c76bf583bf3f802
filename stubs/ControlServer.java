// Stand-in for the administrator's control server: java stubs/ControlServer.java PORT MINUTES TOKEN...
// Each TOKEN is an invite, claimable for MINUTES from the start, then usable for MINUTES by the key that claimed it.
// Standard input: down, up, revoke TOKEN, disable TOKEN.
package stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.util.*;
import java.util.regex.*;

public final class ControlServer {
	public static final class Invite {
		String key, address;
		long claimed;
		public boolean revoked, disabled;
	}

	public final Map<String, Invite> invites = new HashMap<>();
	public final String serverKey;
	public final HttpServer http;
	private final long start = System.currentTimeMillis(), span;
	private boolean egressUp = true;
	private int claims;

	public ControlServer(int port, double minutes, String... tokens) throws Exception {
		span = (long) (minutes * 60_000L);
		for (String token : tokens) invites.put(token, new Invite());
		byte[] key = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
		serverKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(key, key.length - 32, key.length));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/invite/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws Exception {
		ControlServer server = new ControlServer(Integer.parseInt(args[0]), Double.parseDouble(args[1]), Arrays.copyOfRange(args, 2, args.length));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) System.out.println(server.command(line.trim()));
	}

	public synchronized String command(String line) {
		String[] words = line.split(" ");
		Invite invite = invites.get(words[words.length - 1]);
		if (line.matches("down|up")) egressUp = line.equals("up");
		else if (invite != null && words[0].equals("revoke")) invite.revoked = true;
		else if (invite != null && words[0].equals("disable")) invite.disabled = true;
		else return "?";
		return "ok";
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), key = field(body, "publicKey"), reason = null, reply = "{}";
		Invite invite = invites.get(exchange.getRequestURI().getPath().substring(8));
		long now = System.currentTimeMillis();
		int code = 403;
		if (invite == null || invite.revoked || key == null) reason = "revoked";
		else if (invite.key != null && !invite.key.equals(key)) reason = "claimed";
		else if (invite.key == null && now - start > span) reason = "invite_expired";
		else if (invite.key == null && !egressUp) code = 503;
		else if ("finish".equals(field(body, "action"))) {
			invite.revoked = true;
			code = 200;
		} else {
			if (invite.key == null) {
				invite.key = key;
				invite.address = "10.0.0." + (2 + claims++) + "/32";
				invite.claimed = now;
			}
			long remaining = invite.claimed + span - now;
			if (remaining <= 0) reason = "expired";
			else {
				code = 200;
				reply = String.format("{\"enabled\":%b,\"remainingMillis\":%d,\"egressUp\":%b,\"serverKey\":\"%s\",\"address\":\"%s\"}",
						!invite.disabled, remaining, egressUp, serverKey, invite.address);
			}
		}
		byte[] answer = (reason == null ? reply : "{\"reason\":\"" + reason + "\"}").getBytes("UTF-8");
		exchange.sendResponseHeaders(code, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private static String field(String body, String name) {
		Matcher field = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
		return field.find() ? field.group(1) : null;
	}
}
