/*
 * Answers whether any network interface other than loopback is up.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the machine has no interfaces, which
            // counts as not connected.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
