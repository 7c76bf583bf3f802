/*
 * Holds one WireGuard key pair per invite link and talks to the link's server with it. The
 * constructor loads the private key saved under the link in the "keys" preferences, or makes and
 * saves a new one, so a later Device for the same link keeps the same public key. request() posts
 * an action with that public key and turns the reply's status into a JSON object or an exception.
 * config() then builds the tunnel from the address and server key a reply supplies, and forget()
 * drops the saved key so the next Device for that link starts with a new one.
 */
package cn.calnerel.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.wireguard.config.Config;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class Device {
	/**
	 * Only these packages are looked for by installed(), and so only they can be routed through
	 * the tunnel.
	 */
	static final String[] APPS = {"com.tencent.mm", "com.eg.android.AlipayGphone"};
	private final String grant;
	private final KeyPair keys;

	/**
	 * Thrown for HTTP 403; reason is the reply's "reason" field, or an empty string when the field
	 * is absent.
	 */
	static final class EnrollmentDenied extends IOException {
		final String reason;

		EnrollmentDenied(String reason) {
			this.reason = reason;
		}
	}

	/**
	 * Thrown for HTTP 503, with no body read.
	 */
	static final class EgressUnavailable extends IOException {
	}

	/**
	 * A stored value that is not a valid base64 key throws from Key.fromBase64, so construction
	 * fails rather than replacing it; commit() writes the new key synchronously.
	 */
	Device(Context context, String grant) throws Exception {
		this.grant = grant;
		String stored = keys(context).getString(grant, null);
		keys = stored == null ? new KeyPair() : new KeyPair(Key.fromBase64(stored));
		if (stored == null) keys(context).edit().putString(grant, keys.getPrivateKey().toBase64()).commit();
	}

	/**
	 * Setting doOutput makes HttpURLConnection send a POST, with a body such as
	 * {"action":"connect","publicKey":"<base64>"}; only 200 yields a result, and any other code
	 * other than 503 or 403 becomes an IOException such as "HTTP 500".
	 */
	JSONObject request(String action) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(grant).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = http.getOutputStream()) {
			out.write(new JSONObject().put("action", action).put("publicKey", keys.getPublicKey().toBase64()).toString().getBytes("UTF-8"));
		}
		int code = http.getResponseCode();
		if (code == 503) throw new EgressUnavailable();
		// The error body must be JSON, or the JSONException escapes instead of EnrollmentDenied.
		if (code == 403) throw new EnrollmentDenied(new JSONObject(new String(http.getErrorStream().readAllBytes(), "UTF-8")).optString("reason"));
		if (code != 200) throw new IOException("HTTP " + code);
		return new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8"));
	}

	Config config(List<String> apps, String address, String serverKey) throws Exception {
		return new Config.Builder()
				.setInterface(new Interface.Builder().setKeyPair(keys).parseAddresses(address).includeApplications(apps).build())
				.addPeer(new Peer.Builder().parsePublicKey(serverKey).parseEndpoint(new URL(grant).getHost() + ":51820").parseAllowedIPs("0.0.0.0/0, ::/0").build())
				.build();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which just skips it; the
	 * list keeps APPS order and is empty when none is installed.
	 */
	static List<String> installed(Context context) {
		List<String> found = new ArrayList<>();
		for (String app : APPS)
			try {
				context.getPackageManager().getPackageInfo(app, 0);
				found.add(app);
			} catch (PackageManager.NameNotFoundException absent) {
			}
		return found;
	}

	static void forget(Context context, String grant) {
		keys(context).edit().remove(grant).commit();
	}

	private static SharedPreferences keys(Context context) {
		return context.getSharedPreferences("keys", Context.MODE_PRIVATE);
	}
}
