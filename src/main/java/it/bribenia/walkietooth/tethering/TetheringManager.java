/*
 * Lazily creates one shared instance that switches the Wi-Fi hotspot on or off and reads or writes
 * its configuration. It does this by calling WifiManager methods looked up by name through
 * reflection. initialize must run first, because every other call uses the managers and context it
 * stores. Any reflection failure is swallowed and reported as false or null. getGatewayDevice
 * reads the kernel ARP table and returns the first listed neighbour.
 */
package it.bribenia.walkietooth.tethering;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class for managing the wifi tethering status of this
 * device.
 */
public class TetheringManager {

	private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

	// Singleton pattern
	private static TetheringManager mInstance;
	private WeakReference<Context> mContextRef = null;
	private WifiManager mWifiManager = null;
	private ConnectivityManager mConnectivityManager = null;

	private TetheringManager() {
	}

	public static synchronized TetheringManager getInstance() {
		if (mInstance == null) {
			mInstance = new TetheringManager();
		}
		return mInstance;
	}

	/**
	 * Both system services are fetched here while the caller's context is still strongly held.
	 * Later only the setter reads the weak reference again, for the write-settings check.
	 */
	public void initialize(@NonNull Context context) {
		mContextRef = new WeakReference<>(context);
		mWifiManager = (WifiManager) mContextRef.get().getApplicationContext()
			.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) mContextRef.get()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isWifiTetheringEnabled() {
		boolean enabled = false;
		try {
			// When the method is absent or throws, or initialize was never called, the exception
			// is swallowed and the hotspot is reported as off.
			Method isWifiApEnabled = mWifiManager.getClass().getMethod("isWifiApEnabled");
			enabled = (boolean) isWifiApEnabled.invoke(mWifiManager);
		} catch (Exception e) {
		}
		return enabled;
	}

	public boolean setWifiTetheringEnabled(boolean enabled) {
		// From Android 6.0 the app needs the user's write-settings grant. Without it the call
		// returns false at once, without touching Wi-Fi.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System
			.canWrite(mContextRef.get())) {
			return false;
		} else {
			// A null configuration is passed, so the hotspot starts with whatever configuration
			// the platform already has.
			return setWifiTetheringEnabled(null, enabled);
		}
	}

	@RequiresPermission(Manifest.permission.WRITE_SETTINGS)
	public boolean setWifiTetheringEnabled(WifiConfiguration config, boolean enabled)
		throws UnsupportedOperationException {
		try {
			// Station Wi-Fi is turned off before the hotspot is enabled. Disabling the hotspot
			// leaves Wi-Fi as it is.
			if (enabled && mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(false);
			}
			Method setWifiApEnabled =
				mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
					boolean.class);
			// Returns what the invoked method itself reported.
			return (boolean) setWifiApEnabled.invoke(mWifiManager, config, enabled);
		} catch (Exception e) {
			return false;
		}
	}

	public WifiConfiguration getWifiApConfiguration() {
		try {
			Method getWifiApConfiguration = mWifiManager.getClass().getMethod("getWifiApConfiguration");
			return ((WifiConfiguration) getWifiApConfiguration.invoke(mWifiManager));
		} catch (Exception e) {
			return null;
		}
	}

	public boolean setWifiApConfiguration(WifiConfiguration config) {
		try {
			Method setWifiApConfiguration =
				mWifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			return (boolean) setWifiApConfiguration.invoke(mWifiManager, config);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the first connected device, if available.
	 */
	public ConnectedDevice getGatewayDevice() {
		List<ConnectedDevice> connected = readConnectedDevices();
		if (connected.size() == 0) {
			return null;
		} else {
			return connected.get(0);
		}
	}

	@NonNull
	private List<ConnectedDevice> readConnectedDevices() {
		List<ConnectedDevice> result = new ArrayList<>();

		// An IOException ends the read and returns the rows parsed so far, which may be none.
		try (FileInputStream fis = new FileInputStream("/proc/net/arp")) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String row;
			int line = 0;
			while ((row = reader.readLine()) != null) {
				if (line++ > 0) {
					result.add(new ConnectedDevice(row));
				}
			}
		} catch (IOException e) {
		}

		return result;
	}
}
