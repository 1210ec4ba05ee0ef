/*
 * A single static check over the local interface list, keeping no state.
 */
package com.melbetro.loveringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker {

    /**
     * True while the device has a network interface that is up and is not loopback. No address is
     * contacted.
     */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the machine has no interfaces, which reads
            // as offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // The first interface that is up and not loopback answers true, whether or not it
                // has a route out.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            // No interfaces could be listed: offline.
        }
        return false;
    }
}
