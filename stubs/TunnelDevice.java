// Stand-in for the phone's VPN device and native WireGuard engine, absent under Robolectric:
// a shadow of GoBackend whose setState keeps the Config it is handed.
package stubs;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public class TunnelDevice {
	public static volatile Config config;

	@Implementation
	protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
		// Unlike GoBackend, this brings no tunnel up or down: it only keeps the Config and returns
		// the requested state.
		TunnelDevice.config = config;
		return state;
	}
}
