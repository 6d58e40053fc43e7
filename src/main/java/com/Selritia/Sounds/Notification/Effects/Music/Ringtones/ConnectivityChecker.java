/*
 * Checks only local interface state, so a link that is up but has no internet still counts. Any
 * SocketException while listing or querying interfaces counts as no connection.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection: some interface other than loopback is up.
 */
public class ConnectivityChecker {
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null list is treated like an empty one.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
        }
        return false;
    }
}
