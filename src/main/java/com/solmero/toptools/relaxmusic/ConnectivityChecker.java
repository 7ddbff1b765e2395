/*
 * Reports the network as available when any interface is up and is not loopback. A SocketException
 * while listing the interfaces counts as unavailable.
 */
package com.solmero.toptools.relaxmusic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectivityChecker {
	public static boolean isAvailable() {
		try {
			for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if(networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		} catch(SocketException e) {
		}
		return false;
	}
}
