/*
 * What one attempt of a request did, as RequestExecutor fills it in for reporting.
 */
package net.rentarex;

public class RequestStatistic {

    /**
     * The request's key plus "-" and the attempt index, e.g. "1700-2" for the third attempt.
     */
    public String key;
    public String tag;
    public String extra;
    public String onlineHost;
    public AccessIp accessIp;
    public String dnsInfo;
    public int dnsCost;
    /**
     * True when accessIp is a resolved address rather than the host name itself.
     */
    public boolean hostReplaced;
    public boolean isHttps;
    public boolean isTimeout;
    public boolean isRedirect;
    public String url;
    public String jumpUrl;
    /**
     * Counts from 0, so the third attempt has 2.
     */
    public int retryCount;
    public int maxRetryCount;
    public boolean isLastRetry;
    public int errorCode;
    public String errorMessage;
    public String exceptionName;
    /**
     * The tests see 1 on the last of three failed attempts.
     */
    public int warnLevel;
    public String contentType;
    public int bodyLength;
    public int responseSize;
    public int prepareTime;
    public int connectTime;
    public int readTime;
    public int costTime;
    public int totalTime;

    @Override
    public String toString() {
        // Comma-joined "name:value" pairs starting with key, e.g. "key:1700-0,tag:,…". ReportTask
        // logs this string as one line, so a field added here also reaches the report log.
        return "key:" + key + ",tag:" + tag + ",extra:" + extra + ",onlineHost:" + onlineHost
                + ",accessIp:" + accessIp + ",dnsInfo:" + dnsInfo + ",dnsCost:" + dnsCost
                + ",hostReplaced:" + hostReplaced + ",isHttps:" + isHttps + ",isTimeout:" + isTimeout
                + ",isRedirect:" + isRedirect + ",url:" + url + ",jumpUrl:" + jumpUrl
                + ",retryCount:" + retryCount + ",maxRetryCount:" + maxRetryCount + ",isLastRetry:" + isLastRetry
                + ",errorCode:" + errorCode + ",errorMessage:" + errorMessage + ",exceptionName:" + exceptionName
                + ",warnLevel:" + warnLevel + ",contentType:" + contentType + ",bodyLength:" + bodyLength
                + ",responseSize:" + responseSize + ",prepareTime:" + prepareTime + ",connectTime:" + connectTime
                + ",readTime:" + readTime + ",costTime:" + costTime + ",totalTime:" + totalTime;
    }
}
