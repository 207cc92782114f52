/*
 * Walks the interfaces NetworkInterface reports and stops at the first one that is up and not
 * loopback.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network interface that is up, other than loopback. No host is
 * contacted.
 */
public final class ConnectionChecker {
    private ConnectionChecker() {
    }

    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none, which is treated like an
            // empty list.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // An error while listing or querying interfaces counts as not connected.
            return false;
        }
        return false;
    }
}
