package com.mivorio.dev137436.app216467;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityChecker {
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isNetworkAvailable() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException | NullPointerException e) {
			return false;
		}
		return false;
	}
}
