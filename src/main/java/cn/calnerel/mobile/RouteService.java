/*
 * Runs a foreground VPN service that, once started with a valid invite, polls the backend through
 * Device every five seconds on a single worker thread and hands each reply to update on the main
 * thread. The first acceptable reply brings up a WireGuard tunnel for the installed apps. Later
 * replies refresh a 25-second control watchdog, tighten the expiry deadline and report handshake
 * status. Stop, expiry, revoke, denial and failure paths all funnel into disconnect, which closes
 * the service once. The static volatile fields share session state with the rest of the package,
 * and onDestroy clears most of them.
 */
package cn.calnerel.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.Key;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class RouteService extends GoBackend.VpnService {
	static final String START = "cn.calnerel.session.CONNECT";
	static final String STOP = "cn.calnerel.session.DISCONNECT";
	private static final String CHANNEL = "connection";
	private static final String EXPIRE = "cn.calnerel.session.EXPIRE";
	private static final int NOTICE = 17;
	/**
	 * If no poll reply is accepted within this window, controlCheck ends the session; at a
	 * five-second poll delay that allows roughly five missed replies.
	 */
	private static final long CONTROL_TIMEOUT = 25L * 1000L;
	/**
	 * Caps any session at five hours, whatever remainingMillis the server returns.
	 */
	private static final long MAX_SESSION = 5L * TimeUnit.HOURS.toMillis(1L);
	/**
	 * Package-visible session state; onDestroy resets running, deadline and currentGrant but
	 * leaves status and finishedGrant as they were.
	 */
	static volatile boolean running;
	static volatile long deadline;
	static volatile String status = "等待邀请";
	static volatile String currentGrant;
	static volatile String finishedGrant;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * One thread, so probes and the finish/forget task run one at a time in submission order, and
	 * device is created here.
	 */
	private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1);
	private final Runnable expiryCheck = this::expire;
	private final AlarmManager.OnAlarmListener expiryAlarm = this::expire;
	private final Runnable controlCheck = () -> disconnect("后台暂时离线，已恢复原网络", false, false);
	/**
	 * Handler delays are based on uptime, which can stall while the device sleeps, so waking the
	 * screen rechecks both expiry and the control watchdog directly.
	 */
	private final BroadcastReceiver screen = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			expire();
			if (!closed && SystemClock.elapsedRealtime() - lastContact >= CONTROL_TIMEOUT) controlCheck.run();
		}
	};
	private GoBackend backend;
	private Device device;
	private ScheduledFuture<?> polls;
	/**
	 * Set once and never cleared on this instance; afterwards report, update, expire and
	 * disconnect do nothing.
	 */
	private boolean closed;
	private long lastContact;

	/**
	 * Tunnel state changes are ignored; the shown status comes from handshake statistics in update
	 * instead.
	 */
	private final Tunnel tunnel = new Tunnel() {
		@Override
		public String getName() {
			return "CalneRel";
		}

		@Override
		public void onStateChange(State state) {
		}
	};

	private Notification notice(String text) {
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, Home.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, RouteService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_route).setContentTitle("双应用专线").setContentText(text).setContentIntent(open)
				.addAction(new Notification.Action.Builder(null, "断开并恢复", stop).build()).setOnlyAlertOnce(true).setOngoing(true).build();
	}

	private void report(String text) {
		// Skipping when closed keeps the final disconnect message from being overwritten, and
		// skipping equal text avoids reposting the notification.
		if (closed || text.equals(status)) return;
		status = text;
		getSystemService(NotificationManager.class).notify(NOTICE, notice(status));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "专线状态", NotificationManager.IMPORTANCE_LOW));
		status = "正在验证邀请";
		startForeground(NOTICE, notice(status));
		lastContact = SystemClock.elapsedRealtime();
		registerReceiver(screen, new IntentFilter(Intent.ACTION_SCREEN_ON));
		running = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null && STOP.equals(intent.getAction()))
			disconnect("已断开，手机已恢复原网络", true, true);
		else if (intent != null && EXPIRE.equals(intent.getAction())) {
			// deadline is 0 when no session in this process has scheduled expiry, for example
			// after onDestroy reset it, so an alarm-started instance just stops.
			if (deadline == 0L) stopSelf(); else expire();
		} else if (polls == null && !closed) {
			String grant = intent == null ? null : intent.getStringExtra("invite");
			if (intent != null && START.equals(intent.getAction()) && Home.validGrant(grant)) {
				currentGrant = grant;
				// The watchdog is armed before the first probe, so an unreachable backend still
				// ends the session after 25 seconds.
				main.postDelayed(controlCheck, CONTROL_TIMEOUT);
				// Runs at once, then five seconds after each probe finishes, so slow requests
				// never overlap.
				polls = worker.scheduleWithFixedDelay(() -> probe(grant), 0L, 5L, TimeUnit.SECONDS);
			} else disconnect("请打开管理员发来的邀请链接", false, false);
		}
		return START_NOT_STICKY;
	}

	private void probe(String grant) {
		final long sent = SystemClock.elapsedRealtime();
		try {
			// If construction throws, device stays null and the next probe tries again.
			if (device == null) device = new Device(this, grant);
			JSONObject state = device.request("connect");
			Device active = device;
			main.post(() -> update(active, state, sent));
		} catch (Device.EnrollmentDenied denied) {
			String reason;
			switch (denied.reason) {
				case "expired":
					reason = "使用时间已到";
					break;
				case "invite_expired":
					reason = "邀请领取时间已到";
					break;
				case "claimed":
					reason = "邀请已在另一台手机使用";
					break;
				// Any unrecognised denial reason is shown as a revoked invite.
				default:
					reason = "后台已撤销邀请";
					break;
			}
			main.post(() -> disconnect(reason + "，手机已恢复原网络", true, false));
		} catch (Device.EgressUnavailable offline) {
			main.post(() -> disconnect("专线出口暂时离线，请稍后连接", false, false));
		} catch (Exception failed) {
			main.post(() -> report("正在重新联系后台"));
		}
	}

	private void update(Device active, JSONObject state, long sent) {
		if (closed) return;
		try {
			// Example: sent = 1,000,000 and remainingMillis = 600,000 give end = 1,598,000; a
			// remainingMillis of eight hours is first cut to 18,000,000.
			long access = Math.min(state.getLong("remainingMillis"), MAX_SESSION);
			// End the session slightly before the server-side limit, measured from when the request was sent.
			long end = sent + access - 2_000L;
			if (SystemClock.elapsedRealtime() >= end || !state.getBoolean("enabled")) {
				disconnect("使用时间已到，手机已恢复原网络", true, false);
				return;
			}
			// The first reply sets the deadline, and later replies can only move it earlier, never
			// later.
			if (deadline == 0L || end < deadline) scheduleExpiry(end);
			lastContact = SystemClock.elapsedRealtime();
			main.removeCallbacks(controlCheck);
			main.postDelayed(controlCheck, CONTROL_TIMEOUT);
			if (!state.getBoolean("egressUp")) {
				disconnect("专线出口暂时离线，已恢复原网络", false, false);
				return;
			}
			String serverKey = state.getString("serverKey");
			// The tunnel is configured once per service instance; later replies only read its
			// statistics.
			if (backend == null) {
				List<String> apps = Device.installed(this);
				if (apps.isEmpty()) {
					disconnect("请先安装微信或支付宝", false, false);
					return;
				}
				backend = new GoBackend(this);
				backend.setState(tunnel, Tunnel.State.UP, active.config(apps, state.getString("address"), serverKey));
			}
			Statistics.PeerStats peer = backend.getStatistics(tunnel).peer(Key.fromBase64(serverKey));
			// Counts as connected only if the peer completed a handshake within the last 180
			// seconds.
			report(peer != null && peer.latestHandshakeEpochMillis() > System.currentTimeMillis() - 180_000L ? "专线已连接" : "等待专线握手");
		} catch (Exception refused) {
			disconnect("专线连接未完成，已恢复原网络", false, false);
		}
	}

	private void scheduleExpiry(long end) {
		deadline = end;
		main.removeCallbacks(expiryCheck);
		// Clamped to zero, so an end time already past runs on the next loop.
		main.postDelayed(expiryCheck, Math.max(0L, end - SystemClock.elapsedRealtime()));
		AlarmManager alarms = getSystemService(AlarmManager.class);
		alarms.cancel(expiryAlarm);
		try {
			// end is on the elapsedRealtime clock, which matches ELAPSED_REALTIME_WAKEUP.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
				// Without exact-alarm permission, pair an in-process alarm with an inexact idle-safe one.
				alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, end, "calnerel-expiry", expiryAlarm, main);
				alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, end, expiryIntent());
			} else alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, end, expiryIntent());
		} catch (SecurityException denied) {
			alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, end, expiryIntent());
		}
	}

	/**
	 * Request code 1 and an identical intent on every call let onDestroy cancel the same alarm.
	 */
	private PendingIntent expiryIntent() {
		return PendingIntent.getForegroundService(this, 1, new Intent(this, RouteService.class).setAction(EXPIRE),
				PendingIntent.FLAG_IMMUTABLE);
	}

	private void expire() {
		// Calls before the deadline or with no deadline set are harmless, so every trigger path
		// can share this check.
		if (!closed && deadline > 0L && SystemClock.elapsedRealtime() >= deadline) disconnect("使用时间已到，手机已恢复原网络", true, false);
	}

	/**
	 * retire records the grant as finished and forgets it off the main thread; reportOwn, passed
	 * only by a user stop and by revoke, first sends a finish request.
	 */
	private void disconnect(String message, boolean retire, boolean reportOwn) {
		if (closed) return;
		closed = true;
		status = message;
		String enrollment = currentGrant;
		// cancel(false) lets a running probe complete; its posted update then returns early
		// because closed is set.
		if (polls != null) polls.cancel(false);
		if (retire && enrollment != null) {
			finishedGrant = enrollment;
			worker.execute(() -> {
				try {
					Device active = device;
					if (reportOwn && active != null) active.request("finish");
				} catch (Exception ignored) {
				} finally {
					try {
						// Kept in finally so the enrollment is forgotten even when the finish
						// request fails.
						Device.forget(this, enrollment);
					} catch (Exception ignored) {
					}
				}
			});
		}
		try {
			// Errors are swallowed so stopSelf is always reached.
			if (backend != null) backend.setState(tunnel, Tunnel.State.DOWN, null);
		} catch (Exception ignored) {
		}
		stopSelf();
	}

	@Override
	public void onRevoke() {
		// Posted so this disconnect runs on the main handler like every other one.
		main.post(() -> disconnect("系统 VPN 已断开，手机已恢复原网络", true, true));
	}

	@Override
	public void onDestroy() {
		// Setting closed first makes any callback already posted to the main handler return early.
		closed = true;
		if (polls != null) polls.cancel(false);
		worker.shutdown();
		main.removeCallbacks(expiryCheck);
		main.removeCallbacks(controlCheck);
		unregisterReceiver(screen);
		getSystemService(AlarmManager.class).cancel(expiryIntent());
		getSystemService(AlarmManager.class).cancel(expiryAlarm);
		super.onDestroy();
		// Statics are cleared last, so Home and later service starts see no active session.
		deadline = 0L;
		currentGrant = null;
		running = false;
		stopForeground(STOP_FOREGROUND_REMOVE);
	}
}
