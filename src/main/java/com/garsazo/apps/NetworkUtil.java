package com.garsazo.apps;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network and storage checks for code that has no Context at hand.
 */
public final class NetworkUtil {

	/**
	 * Returns true when a network interface is up and is not the loopback.
	 */
	public static boolean isConnected() {
		// isUp and isLoopback can throw SocketException. That counts as not connected.
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null)
				return false;
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				// Any interface that is up and not the loopback counts. This says nothing about
				// whether a host can be reached.
				if (ni.isUp() && !ni.isLoopback())
					return true;
			}
		} catch (SocketException e) {
			return false;
		}
		return false;
	}

	/**
	 * Returns true when external storage is mounted.
	 */
	public static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED counts. A read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
