// The start, the phone and its user under Robolectric: mvn -q test -Dtest=Phone -Dinvite=LINK [-Dseconds=20]
// Opens Home with the link, gives the VPN consent, prints each new status, then taps "断开并恢复".
package cn.calnerel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import stubs.TunnelDevice;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	private String shown = "";

	@Test
	public void run() throws Exception {
		Application phone = RuntimeEnvironment.getApplication();
		for (String app : Device.APPS) {
			PackageInfo info = new PackageInfo();
			info.packageName = app;
			shadowOf(phone.getPackageManager()).installPackage(info);
		}
		Home home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("invite")))).setup().get();
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
		ServiceController<RouteService> service = Robolectric.buildService(RouteService.class, shadowOf(phone).getNextStartedService()).create().startCommand(0, 1);
		for (long end = System.currentTimeMillis() + 1_000L * Long.getLong("seconds", 20L); System.currentTimeMillis() < end; ) {
			if (!shown.equals(RouteService.status)) System.out.println(shown = RouteService.status);
			Thread.sleep(100L);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L));
			if (TunnelDevice.config != null) {
				System.out.println(TunnelDevice.config.toWgQuickString());
				TunnelDevice.config = null;
			}
		}
		home.findViewById(android.R.id.button1).performClick();
		service.withIntent(shadowOf(phone).getNextStartedService()).startCommand(0, 2);
		// Lets the worker send "finish".
		Thread.sleep(1_000L);
		service.destroy();
		System.out.println(RouteService.status);
	}
}
