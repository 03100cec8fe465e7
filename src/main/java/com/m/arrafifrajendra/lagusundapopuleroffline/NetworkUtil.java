package com.m.arrafifrajendra.lagusundapopuleroffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Walks every network interface and answers true at the first one that is up and not loopback. A
 * SocketException, or no interfaces at all, counts as no network.
 */
final class NetworkUtil {

	/**
	 * True when an interface other than loopback is up.
	 */
	static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch (SocketException e) {
		}
		return false;
	}
}
