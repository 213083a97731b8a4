/*
 * Keeps the application context in a static field when the app starts, and works out a MAC address
 * string once, which other code reads through static getters. getMacAddress uses the stored
 * context, so it needs onCreate to have run first. When Wi-Fi reports the address literal checked
 * below, a replacement address is built from a random seed stored in the default shared
 * preferences.
 */
package com.quarera.phoenix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Random;

public class ApplicationProxy extends Application {
	private static Context sContext;
	private static String sMacAddress;

	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}
	
	public static Context getContext() {
		return sContext;
	}
	
	public static String getMacAddress() {
		// A null address from the connection info leaves the cache empty, so the lookup is tried
		// again on the next call.
		if (sMacAddress == null) {
			WifiManager wifi = (WifiManager)sContext.getSystemService(Context.WIFI_SERVICE);
			sMacAddress = wifi.getConnectionInfo().getMacAddress();
			if (sMacAddress != null && sMacAddress.equals("02:00:00:00:00:00")) {
				final File dataDir = new File("/data/data/"+sContext.getPackageName());
				// The first seed is kept, so the substitute address stays the same across runs.
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sContext);
				// With no stored seed yet, the seed is the last-modified time of the app's data
				// directory.
				final long seed = pref.getLong("mac_address_seed", dataDir.lastModified());
				pref.edit().putLong("mac_address_seed", seed).commit();
			    final Random r = new Random(seed);
				long macAddress = r.nextLong();
				final byte[] addr = new byte[6];
				// Only the low 48 bits of the random long are used, split into six bytes from the
				// most significant to the least.
				addr[0] = (byte)((macAddress >> 40) & 0xff);
				addr[1] = (byte)((macAddress >> 32) & 0xff);
				addr[2] = (byte)((macAddress >> 24) & 0xff);
				addr[3] = (byte)((macAddress >> 16) & 0xff);
				addr[4] = (byte)((macAddress >>  8) & 0xff);
				addr[5] = (byte)((macAddress      ) & 0xff);
				final StringBuilder sb = new StringBuilder();
				for (byte b : addr) {
					if (sb.length() > 0) {
						sb.append(":");
					}
					// Formatting a byte with %02x gives two lowercase hex digits even for negative
					// bytes, so (byte)0xff becomes "ff" and 0x0a becomes "0a".
					sb.append(String.format("%02x", b));
				}
				sMacAddress = sb.toString();
			}
		}
		return sMacAddress;
	}

}
