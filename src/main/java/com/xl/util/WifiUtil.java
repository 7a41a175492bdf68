/*
 * Reports whether the device has a connected Wi-Fi network, using the connectivity service of the
 * context it was built with.
 */
package com.xl.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiUtil {

	private Context mContext;

	public WifiUtil(Context context) {
		mContext = context;
	}

	/**
	 * True when Wi-Fi is connected.
	 */
	public Boolean wifiConnect() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A context without a connectivity service and a device with no Wi-Fi network info both
		// yield false rather than throwing.
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
