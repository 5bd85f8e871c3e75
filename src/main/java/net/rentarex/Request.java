/*
 * One request for RequestExecutor: where it goes, what it posts, and how it is retried. A caller
 * that wants each reported attempt's statistic overrides onStatistic.
 */
package net.rentarex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Request {

    private static final AtomicLong sNextKey = new AtomicLong(System.currentTimeMillis());

    public String host;
    public int[] ports;
    public boolean isHttps = false;
    public String path = "";
    public byte[] body = null;
    public Map<String, String> headers = new HashMap<String, String>();
    public long startTime = 0;
    public int maxRetryCount = 2;
    /**
     * Total time budget of the request, in milliseconds.
     */
    public long maxCostTime = 15000;
    public boolean readBody = true;
    public int maxResponseSize = 512 * 1024;
    public boolean followRedirect = true;
    public String tag = "";
    public String key = Long.toString(sNextKey.getAndIncrement());
    public String extra = "";

    public Request(String host, int[] ports) {
        this.host = host;
        this.ports = ports;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Receives each reported attempt's statistic; does nothing unless overridden.
     */
    public void onStatistic(RequestStatistic statistic) {
    }
}
