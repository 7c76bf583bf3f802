/*
 * Robolectric tests drive RouteService and Home against a local ControlServer and the TunnelDevice
 * shadow, which records the Config handed to the tunnel backend. serve() starts the server on a
 * free port with one invite "t" and installs the com.tencent.mm package. start() then creates the
 * service with a START intent for a link, and await() polls RouteService.status while letting
 * queued main-thread work run. The tests share state through RouteService's static fields and the
 * "keys" preferences that Device writes, and they check that keys are dropped or kept as each
 * outcome requires.
 */
package cn.calnerel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.*;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import stubs.ControlServer;
import stubs.TunnelDevice;

@RunWith(RobolectricTestRunner.class)
public class RouteServiceTest {
	private final Application phone = RuntimeEnvironment.getApplication();
	/**
	 * Same preferences file Device uses (mode 0 is MODE_PRIVATE), read to see whether a link's key
	 * is still stored.
	 */
	private final SharedPreferences keys = phone.getSharedPreferences("keys", 0);
	private ControlServer control;
	private String grant;
	private ServiceController<RouteService> service;

	@After
	public void end() {
		if (service != null) service.destroy();
		if (control != null) control.http.stop(0);
	}

	private void serve(double minutes) throws Exception {
		// Port 0 lets the system pick a free port, and the grant is built from the port actually
		// bound. The same minutes serve both as the claim window and as the usage span.
		control = new ControlServer(0, minutes, "t");
		grant = "http://127.0.0.1:" + control.http.getAddress().getPort() + "/invite/t";
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(phone.getPackageManager()).installPackage(weChat);
	}

	private void start(String link) {
		// Start id 1; the STOP delivered later uses id 2.
		service = Robolectric.buildService(RouteService.class, new Intent(RouteService.START).putExtra("invite", link)).create().startCommand(0, 1);
	}

	private void await(String status) throws Exception {
		await(() -> status.equals(RouteService.status));
	}

	private void await(BooleanSupplier done) throws Exception {
		// At most 100 rounds of 50 ms, about five seconds of real time. Each round idles the main
		// looper so that work posted by the worker runs.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50L);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void inviteLinkAsksConsentThenStartsOnce() throws Exception {
		assertTrue(Home.validGrant("https://a:8443/invite/x") && !Home.validGrant(null) && !Home.validGrant("http://a/invite/"));
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://a/invite/x"));
		Home home = Robolectric.buildActivity(Home.class, link).setup().get();
		// Answers the consent activity Home started with RESULT_OK, which makes Home start the
		// service.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
		Intent start = shadowOf(phone).getNextStartedService();
		assertEquals(RouteService.START, start.getAction());
		assertEquals("http://a/invite/x", start.getStringExtra("invite"));
		// Marking the link as finished makes a second Home for the same link start nothing.
		RouteService.finishedGrant = "http://a/invite/x";
		Robolectric.buildActivity(Home.class, link).setup();
		assertNull(shadowOf(phone).getNextStartedService());
		// A link without /invite/ must be refused by the service itself with the invalid-link
		// status.
		start("http://a/other/x");
		assertEquals("请打开管理员发来的邀请链接", RouteService.status);
	}

	@Test
	public void connectsInstalledAppsWithinFiveHours() throws Exception {
		// The server grants 600 minutes, yet the deadline must land just under five hours
		// (18,000,000 ms), between 17,997,000 and 17,998,000 ms away.
		serve(600);
		start(grant);
		await("等待专线握手");
		String tunnel = TunnelDevice.config.toWgQuickString();
		for (String line : new String[]{"Address = 10.0.0.2/32", "IncludedApplications = com.tencent.mm\n", "PublicKey = " + control.serverKey, "Endpoint = 127.0.0.1:51820"})
			assertTrue(tunnel, tunnel.contains(line));
		long left = RouteService.deadline - SystemClock.elapsedRealtime();
		assertTrue(left <= 17_998_000L && left > 17_997_000L);
	}

	@Test
	public void noAppInstalled() throws Exception {
		serve(60);
		// With the one installed app removed, no package from APPS is present.
		shadowOf(phone.getPackageManager()).removePackage("com.tencent.mm");
		start(grant);
		await("请先安装微信或支付宝");
	}

	@Test
	public void secondPhoneIsRefusedAndForgetsItsKeys() throws Exception {
		serve(60);
		// This Device claims the invite and then loses its key, so the service's Device makes a
		// new key. The server answers 403 "claimed", and the service must drop that key too.
		new Device(phone, grant).request("connect");
		Device.forget(phone, grant);
		start(grant);
		await("邀请已在另一台手机使用，手机已恢复原网络");
		await(() -> !keys.contains(grant));
	}

	@Test
	public void egressDownKeepsGrant() throws Exception {
		serve(60);
		// Egress down makes the server answer 503 to the unclaimed invite. finishedGrant must not
		// become the link, so the link stays usable.
		control.command("down");
		start(grant);
		await("专线出口暂时离线，请稍后连接");
		assertNotEquals(grant, RouteService.finishedGrant);
	}

	@Test
	public void deadlineEndsSession() throws Exception {
		// 0.2 minutes is a 12,000 ms span; ten seconds of looper time must end the session and
		// remove the key.
		serve(0.2);
		start(grant);
		await("等待专线握手");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10L));
		assertEquals("使用时间已到，手机已恢复原网络", RouteService.status);
		await(() -> !keys.contains(grant));
	}

	@Test
	public void watchdogKeepsGrant() throws Exception {
		serve(60);
		start(grant);
		await("等待专线握手");
		// Twenty-five seconds of looper time must trip the watchdog status. Unlike an ended
		// session, this keeps the link out of finishedGrant.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25L));
		assertEquals("后台暂时离线，已恢复原网络", RouteService.status);
		assertNotEquals(grant, RouteService.finishedGrant);
	}

	@Test
	public void homeShowsSessionAndItsButtonFinishes() throws Exception {
		serve(60);
		start(grant);
		await("等待专线握手");
		// Built with no link, so join() returns at the null data and the screen only reports the
		// running session.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		TextView status = home.findViewById(android.R.id.text1);
		assertEquals("等待专线握手\n剩余 60 分钟", status.getText().toString());
		home.findViewById(android.R.id.button1).performClick();
		// The click only queued the STOP intent; this delivers it to the same service instance.
		service.withIntent(shadowOf(phone).getNextStartedService()).startCommand(0, 2);
		assertEquals("已断开，手机已恢复原网络", RouteService.status);
		// Stopping must hand the backend a null Config.
		assertNull(TunnelDevice.config);
		// Stopping also sends "finish", which revokes the invite on the server, and the key is
		// removed locally.
		await(() -> control.invites.get("t").revoked && !keys.contains(grant));
		// One more second lets refresh() pick up the ended status.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1L));
		assertTrue(status.getText().toString().startsWith("已断开"));
	}
}
