package com.rd.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Platform checks shared by the recorder.
 */
public class CoreUtils {

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasJELLY_BEAN_MR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * 0 when there is no connected network, else the active network's type plus 1.
	 */
	public static int checkNetworkInfo(Context context) {
		// Reading the active network needs the ACCESS_NETWORK_STATE permission.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// The +1 keeps type 0 (mobile) apart from no network: mobile gives 1, Wi-Fi gives 2.
		return info.getType() + 1;
	}
}
