/*
 * Wraps WifiManager's hotspot methods, which it reaches through reflection. A static initializer
 * looks them up by name once when the class loads; create returns an instance only when all four
 * were found and null otherwise, so callers must null-check it. The instance methods invoke the
 * looked-up methods on the wrapped WifiManager and turn any exception into false or null.
 */
package com.tools.lgv30.floatingbar.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public final class WifiHotspotManager {
    private static Method getWifiApStateMethod;
    private static Method isWifiApEnabledMethod;
    private static Method setWifiApEnabledMethod;
    private static Method getWifiApConfigurationMethod;
    private WifiManager wifiManager;

    private WifiHotspotManager(final WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public static WifiHotspotManager create(final WifiManager wifiManager) {
        return isSupported() ? new WifiHotspotManager(wifiManager) : null;
    }

    private static boolean isSupported() {
        // getWifiApStateMethod is only checked here as part of support detection; none of the
        // instance methods invoke it.
        return getWifiApStateMethod != null && isWifiApEnabledMethod != null
                && setWifiApEnabledMethod != null && getWifiApConfigurationMethod != null;
    }

    public final boolean isWifiApEnabled() {
        boolean enabled = false;
        try {
            // Any reflective failure, including a non-Boolean result, leaves the default false.
            enabled = (Boolean) isWifiApEnabledMethod.invoke(wifiManager);
        } catch (final Exception e) {
        }
        return enabled;
    }

    public final boolean setWifiApEnabled(final WifiConfiguration config, final boolean enabled) {
        boolean status = false;
        try {
            // Returns the invoked method's own boolean result, or false when the call fails.
            status = (Boolean) setWifiApEnabledMethod.invoke(wifiManager, config, enabled);
        } catch (final Exception e) {
        }
        return status;
    }

    public final WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration config = null;
        try {
            config = (WifiConfiguration) getWifiApConfigurationMethod.invoke(wifiManager);
        } catch (final Exception e) {
        }
        return config;
    }

    static {
        // Methods are matched by name only; if a name is overloaded, the last one in iteration
        // order is kept, and the invoke calls above then supply arguments for a single fixed
        // signature.
        for (final Method method : WifiManager.class.getDeclaredMethods()) {
            final String methodName = method.getName();
            if (methodName.equals("getWifiApState")) {
                getWifiApStateMethod = method;
            } else if (methodName.equals("isWifiApEnabled")) {
                isWifiApEnabledMethod = method;
            } else if (methodName.equals("setWifiApEnabled")) {
                setWifiApEnabledMethod = method;
            } else if (methodName.equals("getWifiApConfiguration")) {
                getWifiApConfigurationMethod = method;
            }
        }
    }
}
