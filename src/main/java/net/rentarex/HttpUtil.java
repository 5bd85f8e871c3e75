/*
 * URL and exception helpers for RequestExecutor.
 */
package net.rentarex;

import java.net.MalformedURLException;
import java.net.URL;

public final class HttpUtil {

    /**
     * Puts http:// before a URL that does not start with a scheme.
     */
    public static String formatUrl(String url) {
        if (url != null && !url.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*")) {
            return "http://" + url;
        }
        return url;
    }

    public static String getHost(String url) {
        try {
            return new URL(formatUrl(url)).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    public static String getExceptionInfo(Throwable e) {
        return e.getClass().getName() + ": " + e.getMessage();
    }
}
