/*
 * Static helper that looks only at the state of the local interfaces; an interface that is up does
 * not prove the internet can be reached.
 */
package com.draderen.martingarrixofflinealbums;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True while a network interface other than loopback is up. */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are none, which counts as no
            // network.
            while (all != null && all.hasMoreElements()) {
                NetworkInterface nif = all.nextElement();
                if (nif.isUp() && !nif.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // the interfaces can't be listed
        }
        return false;
    }
}
