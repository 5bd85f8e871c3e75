/*
 * The device's network as RequestExecutor sees it, through a Context that the library's user gives
 * once with init. Before that, the network counts as available and of no known speed.
 */
package net.rentarex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * NetworkInfo, getActiveNetworkInfo, the TYPE_ constants and DefaultHttpClient are deprecated
 * Android APIs.
 */
@SuppressWarnings("deprecation")
public final class NetworkState {

    /**
     * Null until init. While it is null, activeNetwork gives null, so the network counts as
     * available but neither fast, medium nor slow.
     */
    private static Context sContext = null;

    /**
     * Whether requests go through the system HTTP proxy, as last seen by checkProxy.
     */
    public static boolean useOnlineHostHeader = false;

    /**
     * Sets useOnlineHostHeader from the system HTTP proxy (http.proxyHost) and gives that host.
     */
    public static String checkProxy() {
        String proxyHost = System.getProperty("http.proxyHost");
        // Both a missing and an empty http.proxyHost mean no proxy, so the returned host can be
        // null or "" when the flag is false.
        useOnlineHostHeader = !TextUtils.isEmpty(proxyHost);
        return proxyHost;
    }

    public static void init(Context context) {
        // Only the application context is kept, so an Activity passed in isn't held by this static
        // field. A null context throws here.
        sContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (sContext == null) {
            // No context means no ConnectivityManager to ask.
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        if (sContext == null) {
            return true;
        }
        NetworkInfo info = activeNetwork();
        // After init, a network must be both active and connected. A network that is still
        // connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Wi-Fi, Ethernet, 4G or 5G.
     */
    public static boolean isFastNetwork() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return false;
        }
        int type = info.getType();
        // Wi-Fi and Ethernet count as fast whatever their subtype. Any other non-mobile type, such
        // as Bluetooth, falls through to false.
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return true;
        }
        int subtype = info.getSubtype();
        // On mobile, only LTE or NR count as fast. A mobile network with an UMTS subtype is not
        // fast here, but isMediumNetwork returns true for it.
        return type == ConnectivityManager.TYPE_MOBILE
                && (subtype == TelephonyManager.NETWORK_TYPE_LTE || subtype == TelephonyManager.NETWORK_TYPE_NR);
    }

    /**
     * 3G.
     */
    public static boolean isMediumNetwork() {
        // Wi-Fi or no network gives NETWORK_TYPE_UNKNOWN, which matches no case. A mobile network
        // of unknown subtype is therefore neither fast, medium nor slow.
        switch (mobileSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    /**
     * 2G.
     */
    public static boolean isSlowNetwork() {
        switch (mobileSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
            default:
                return false;
        }
    }

    private static int mobileSubtype() {
        NetworkInfo info = activeNetwork();
        // Each check re-reads the active network, so the three speed queries can disagree if the
        // network changes between calls.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        return info.getSubtype();
    }

    /**
     * Gives the client the system HTTP proxy (http.proxyHost and http.proxyPort), when there is one.
     */
    public static void setupClient(DefaultHttpClient client) {
        // Calling checkProxy here also refreshes useOnlineHostHeader from the current property.
        String proxyHost = checkProxy();
        if (useOnlineHostHeader) {
            // Integer.getInteger falls back to 80 when http.proxyPort is missing or not a number.
            int proxyPort = Integer.getInteger("http.proxyPort", 80);
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
        }
    }
}
