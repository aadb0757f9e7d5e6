/*
 * Answers questions about the device's network through one shared NetworkHelper: whether a network
 * is up, which interface carries it, the Wi-Fi SSID and a local IPv4 address. Android's
 * ConnectivityManager and WifiManager are fetched from AppContext.getSystemService on every call,
 * and interface and address details come from java.net.NetworkInterface. getLocalAddress ties
 * these together: it checks for an active connected network, tries Ethernet interfaces, then falls
 * back to the Wi-Fi address. Errors are logged through the class logger and turned into null or
 * false, while getEthernetAddress declares SocketException for its caller to handle.
 */
package app.connection;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.analytics.AppContext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetUtil {
    private static final Logger LOG = LoggerFactory.getLogger("NetUtil");

    /**
     * Shared instance; the private constructor makes it the only NetworkHelper.
     */
    public static final NetworkHelper INSTANCE = new NetworkHelper();

    public static final class NetworkHelper {
        /**
         * Does no error handling itself; each of its four callers catches IllegalStateException
         * and falls back to null or false.
         */
        private ConnectivityManager getConnectivityManager() {
            return (ConnectivityManager) AppContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        }

        /**
         * Returns null when WifiInfo is missing, the address is zero or the conversion fails.
         */
        private InetAddress addressFromWifi(WifiManager wifiMgr) {
            WifiInfo connectionInfo = wifiMgr.getConnectionInfo();
            if (connectionInfo == null) {
                getLogger().info("WifiInfo is null");
                return null;
            }
            int ip = connectionInfo.getIpAddress();
            if (ip == 0) {
                getLogger().info("WiFi IP address is zero");
                return null;
            }
            // The int holds the first octet in its low byte, so bytes are taken low to high;
            // 0x0100A8C0 gives 192.168.0.1. The 0xff mask also strips the sign extension that >>
            // adds when the high octet is 128 or more.
            byte[] bytes = {(byte) (ip & 0xff), (byte) (ip >> 8 & 0xff), (byte) (ip >> 16 & 0xff), (byte) (ip >> 24 & 0xff)};
            InetAddress addr = null;
            try {
                addr = InetAddress.getByAddress(bytes);
            } catch (UnknownHostException ex) {
                getLogger().warn("Invalid WiFi IP address", ex);
            }

            return addr;
        }

        /**
         * Because && binds tighter than ||, the last two checks form a single case: brand and
         * device must both start with generic.
         */
        private boolean isEmulator() {
            return Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || ("google_sdk".equals(Build.PRODUCT))
                    || Build.BRAND.startsWith("generic")
                    && Build.DEVICE.startsWith("generic");
        }

        private boolean isEthernetConnected() {
            try {
                // On an emulator, Ethernet is reported as connected without asking
                // ConnectivityManager, so getEthernetAddress goes on to scan the interfaces.
                if (isEmulator()) {
                    return true;
                }
                NetworkInfo ni = getConnectivityManager().getNetworkInfo(9);
                return ni != null && ni.isConnected();
            } catch (IllegalStateException ex) {
                getLogger().error("Could not get ConnectivityManager", ex);
                return false;
            }
        }

        /**
         * Matches by name alone: Ethernet needs eth in the name, Wi-Fi needs wlan, mobile takes
         * any name with neither (rmnet0, say), and other types match nothing.
         */
        private boolean matchesInterface(NetworkInterface ni, NetworkInfo networkInfo) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE: {
                    return !(ni.getName().contains("eth") || ni.getName().contains("wlan"));
                }
                case ConnectivityManager.TYPE_ETHERNET: {
                    return ni.getName().contains("eth");
                }
                case ConnectivityManager.TYPE_WIFI: {
                    return ni.getName().contains("wlan");
                }
                default: {
                    return false;
                }
            }
        }

        /**
         * Returns null without looking at any interface unless an active, connected network
         * exists.
         */
        public InetAddress getLocalAddress() {
            if (!isNetworkAvailable()) {
                return null;
            }
            InetAddress address = null;
            try {
                // Ethernet is preferred over Wi-Fi; if the Ethernet scan throws SocketException,
                // the Wi-Fi fallback is skipped and null is returned.
                address = getEthernetAddress();
                if (address == null && isWifiConnected()) {
                    address = getWifiAddress();
                }
            } catch (SocketException ex) {
                getLogger().warn("Error while trying to get ethernet address", ex);
            }

            return address;
        }

        public NetworkInfo getActiveNetworkInfo() {
            NetworkInfo ni = null;
            try {
                ni = getConnectivityManager().getActiveNetworkInfo();
            } catch (IllegalStateException ex) {
                getLogger().error("Could not get ConnectivityManager", ex);
            }

            return ni;
        }

        /**
         * Picks the first interface in enumeration order that is not virtual, not loopback, up,
         * and whose name fits the active network type; null if none fits or listing fails.
         */
        public NetworkInterface getNetworkInterface() {
            NetworkInfo activeNetwork = getActiveNetworkInfo();
            if (activeNetwork == null) {
                return null;
            }

            NetworkInterface ni = null;
            try {
                List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface n : networkInterfaces) {
                    if (!n.isVirtual() && !n.isLoopback() && n.isUp() && matchesInterface(n, activeNetwork)) {
                        ni = n;
                        break;
                    }
                }
            } catch (SocketException ex) {
                getLogger().error("Error getting network interfaces", ex);
            }

            return ni;
        }

        /**
         * Null unless Wi-Fi is connected and WifiInfo is available.
         */
        public String getWifiSsid() {
            String ssid = null;
            try {
                if (isWifiConnected()) {
                    WifiManager wifiMgr = (WifiManager) AppContext.getSystemService(android.content.Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    if (wifiInfo != null) {
                        ssid = wifiInfo.getSSID();
                    }
                }
            } catch (IllegalStateException ex) {
                getLogger().error("Could not get WifiManager", ex);
            }
            return ssid;
        }

        /**
         * Returns the first non-loopback IPv4 address of any up interface whose name starts with
         * eth, skipping IPv6, or null; matchesInterface tests the name with contains instead.
         */
        public InetAddress getEthernetAddress() throws SocketException {
            if (!isEthernetConnected()) {
                return null;
            }

            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            ArrayList<NetworkInterface> ethernetInterfaces = new ArrayList<>();

            for (NetworkInterface ni : networkInterfaces) {
                if (ni.getName().startsWith("eth") && ni.isUp()) {
                    ethernetInterfaces.add(ni);
                }
            }
            for (NetworkInterface ni : ethernetInterfaces) {
                List<InetAddress> inetAddresses = Collections.list(ni.getInetAddresses());

                for (InetAddress inetAddress : inetAddresses) {
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress;
                    }
                }
            }

            return null;
        }

        /**
         * Looks the WifiManager up twice, once to test for null and once to read the address.
         */
        public InetAddress getWifiAddress() {
            return getWifiManager() == null ? null : addressFromWifi(getWifiManager());
        }

        public WifiManager getWifiManager() {
            WifiManager wifiMgr = null;
            try {
                wifiMgr = (WifiManager) AppContext.getSystemService(android.content.Context.WIFI_SERVICE);
            } catch (IllegalStateException ex) {
                getLogger().error("Could not get WifiManager", ex);
            }
            return wifiMgr;
        }

        /**
         * True only when an active network exists and reports itself connected; a failed lookup
         * also gives false.
         */
        public boolean isNetworkAvailable() {
            try {
                NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
                if (activeNetworkInfo == null) {
                    getLogger().warn("No network available.");
                    return false;
                } else if (!activeNetworkInfo.isConnected()) {
                    getLogger().debug("No network connectivity.");
                    return false;
                }
                return true;
            } catch (IllegalStateException ex) {
                getLogger().error("Could not get ConnectivityManager", ex);
                return false;
            }
        }

        public boolean isOnline() {
            // Unlike isNetworkAvailable, counts only Ethernet or Wi-Fi, so a mobile-only
            // connection reads as offline and an emulator always reads as online.
            return isEthernetConnected() || isWifiConnected();
        }

        public boolean isWifiConnected() {
            try {
                NetworkInfo networkInfo = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                return networkInfo != null && networkInfo.isConnected();
            } catch (IllegalStateException ex) {
                getLogger().error("Could not get AppContext", ex);
                return false;
            }
        }

        private NetworkHelper() {

        }
    }

    /**
     * Logger used by NetworkHelper for all its output.
     */
    public static Logger getLogger() {
        return LOG;
    }
}
