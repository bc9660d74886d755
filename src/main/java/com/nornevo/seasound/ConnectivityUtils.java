/*
 * Checks for a usable network by walking the interfaces the JVM sees, not by asking the platform's
 * connectivity service, so an interface being up does not prove internet access.
 */
package com.nornevo.seasound;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class ConnectivityUtils {

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is reported as no network.
            e.printStackTrace();
        }
        return false;
    }
}
