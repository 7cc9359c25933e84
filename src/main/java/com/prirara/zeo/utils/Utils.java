package com.prirara.zeo.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Random;

public class Utils {

	/**
	 * The first non-loopback IPv4 address of this device, for the SIP and SDP headers; "127.0.0.1"
	 * when there is none. Only IPv4 is looked up, whatever useIPv4 says.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "127.0.0.1";
	}

	/** A random port from min to max, both included. */
	public static int getRandomPortNumber(int min, int max) {
		return min + new Random().nextInt(max - min + 1);
	}

	/** The text as shorts, one per character; "" gives an empty array. */
	public static short[] toShorts(String text) {
		short[] shorts = new short[text.length()];
		for (int i = 0; i < text.length(); i++) {
			shorts[i] = (short) text.charAt(i);
		}
		return shorts;
	}
}
