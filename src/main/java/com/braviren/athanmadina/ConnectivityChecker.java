/*
 * isConnected lists the system's network interfaces and stops at the first one that qualifies; if
 * none does, or listing them fails, it answers false.
 */
package com.braviren.athanmadina;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

// Tells whether the device has a network: some interface other than loopback is up.
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null list is taken as no interfaces, so the loop ends and the answer is false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
