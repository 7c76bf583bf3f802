/*
 * Screen opened by an invite link that shows the session state and a button to end it. On creation
 * it builds its views in code, asks for notification permission on API 33 and later, and hands the
 * link to join(). join() asks for VPN consent, and consent starts RouteService in the foreground
 * with START and the link as the "invite" extra. While the screen is visible, refresh() reads
 * RouteService's static running, status and deadline fields once a second, and the button sends
 * STOP to the same service.
 */
package cn.calnerel.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

public final class Home extends Activity {
	private static final Pattern INVITE = Pattern.compile("https?://[^/:?#\\s]+(:\\d{1,5})?/invite/[^/?#\\s]+");
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Runnable refresh = this::refresh;
	private TextView status;
	private Button stop;
	private String grant;

	static boolean validGrant(String grant) {
		return grant != null && INVITE.matcher(grant).matches();
	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		// The platform ids text1 and button1 let the tests look these views up with findViewById.
		status.setId(android.R.id.text1);
		stop = new Button(this);
		stop.setId(android.R.id.button1);
		stop.setText("断开并恢复");
		// STOP goes through plain startService, reaching the service that START already put in the
		// foreground.
		stop.setOnClickListener(v -> startService(new Intent(this, RouteService.class).setAction(RouteService.STOP)));
		layout.addView(status);
		layout.addView(stop);
		setContentView(layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
		join(getIntent());
	}

	private void join(Intent intent) {
		// A running session or the link of a finished one is not started again.
		grant = intent.getDataString();
		if (grant == null || RouteService.running || grant.equals(RouteService.finishedGrant)) return;
		// prepare() gives null when consent was already granted, so the result handler is called
		// directly with RESULT_OK. Otherwise the consent screen's answer arrives later with
		// request code 0.
		Intent consent = VpnService.prepare(this);
		if (consent == null) onActivityResult(0, RESULT_OK, null);
		else startActivityForResult(consent, 0);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// A refused consent starts nothing; the request code is not checked.
		if (result == RESULT_OK) startForegroundService(new Intent(this, RouteService.class).setAction(RouteService.START).putExtra("invite", grant));
	}

	private void refresh() {
		long left = RouteService.deadline - SystemClock.elapsedRealtime();
		// Minutes round up: 59,001 ms left shows 1, and 3,600,000 ms shows (3,600,000 + 59,999) /
		// 60,000 = 60. Without a running session or a positive deadline only the status is shown.
		status.setText(RouteService.running && RouteService.deadline > 0L ? RouteService.status + "\n剩余 " + (left + 59_999L) / 60_000L + " 分钟" : RouteService.status);
		stop.setVisibility(RouteService.running ? View.VISIBLE : View.GONE);
		// Re-posting itself makes a one-second loop on the main thread that lasts until onPause
		// removes it.
		main.postDelayed(refresh, 1_000L);
	}

	@Override
	protected void onResume() {
		super.onResume();
		main.post(refresh);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Without this the loop would keep running while the screen is hidden, and each resume
		// would add another one.
		main.removeCallbacks(refresh);
	}
}
