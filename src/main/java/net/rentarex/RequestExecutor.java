/*
 * Sends a byte body as an HTTP POST and retries it across a list of server addresses until one
 * attempt succeeds, the retry count or time budget runs out, or a fatal error occurs. buildRequest
 * turns a URL string into a Request, and performRequest stamps its start time and hands it to
 * executeWithRetry. executeWithRetry resolves addresses once through DnsResult and then loops.
 * Each attempt builds the target URL or follows a redirect, sets headers and timeouts, runs a
 * fresh DefaultHttpClient, maps the outcome to an error code and reports a RequestStatistic.
 * performRequest must be the entry point, because startTime drives the DNS cost, the total time
 * budget and the reported totals.
 */
package net.rentarex;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * 请求执行器
 *
 */
public final class RequestExecutor {

    /**
     * 使用配置构建Request
     *
     * @param url  请求到Server的URL
     * @param data 请求数据体
     * @return { @code Request}
     */
    public static Request buildRequest(String url, byte[] data) throws RequestException {
        Request rRequest;
        try {
            // The host and path come from the formatted URL, while the HTTPS check below looks at
            // the raw url string. URL.getPort returns -1 when no port is written, and
            // executeWithRetry later leaves the port out of the URL in that case.
            URL parsedUrl = new URL(HttpUtil.formatUrl(url));
            rRequest = new Request(parsedUrl.getHost(), new int[]{parsedUrl.getPort()});
            // HTTPS
            if (!TextUtils.isEmpty(url)) {
                if (url.toLowerCase().startsWith("https://")) {
                    rRequest.isHttps = true;
                }
            }
            // 得到请求资源路径
            rRequest.path = parsedUrl.getFile();
            rRequest.body = data;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A parse failure is turned into a RequestException, so callers see one checked
            // exception type.
            throw new RequestException("url format error:" + url);
        }
        return rRequest;
    }

    /**
     * 请求响应是否超时
     *
     * @return 是否超时
     */
    private static boolean isTimedOut(long beginTime) {
        boolean isTimeout = false;
        if (NetworkState.isFastNetwork()) {
            if (System.currentTimeMillis() - beginTime > 6000) {
                isTimeout = true;
            }
        } else if (NetworkState.isMediumNetwork()) {
            if (System.currentTimeMillis() - beginTime > 10000) {
                isTimeout = true;
            }
        } else {
            if (System.currentTimeMillis() - beginTime > 10000) {
                isTimeout = true;
            }
        }
        return isTimeout;
    }

    /**
     * 执行请求到Server
     *
     * @param rRequest 请求
     * @return {@code Response} 响应
     */
    private static Response executeWithRetry(final Request rRequest) {
        Response rResponse = new Response();
        boolean isJump = false;
        int currentRetryCount = 0;
        String jumpUrl = "";
        int hasJumpCount = 0;
        boolean isTimeOutFlag = false;

        // 获取所有Server列表
        DnsResult httpDns = new DnsResult(rRequest);
        String onlineHost = httpDns.onlineHost;
        List<AccessIp> ipList = httpDns.accessIps;
        int serverCount = ipList.size();
        int sessionRetryCount = ipList.size();
        int dnsCost = (int) (System.currentTimeMillis() - rRequest.startTime);
        String contentType = "";
        // Up to maxRetryCount + 1 attempts run. For example, maxRetryCount 2 gives attempts 0, 1
        // and 2, unless a break, a return or the time budget ends the loop first.
        while (currentRetryCount <= rRequest.maxRetryCount && !isTimeOutFlag) {
            long beginTime = System.currentTimeMillis();
            rResponse = new Response();

            RequestStatistic requestStatistic = new RequestStatistic();
            requestStatistic.onlineHost = onlineHost;
            requestStatistic.dnsCost = dnsCost;
            requestStatistic.dnsInfo = httpDns.dnsInfo;

            boolean isLastTime = false;
            if (currentRetryCount == rRequest.maxRetryCount) {
                // 最后一次重试
                isLastTime = true;
            }

            // Attempts rotate through the address list. With 3 addresses and maxRetryCount 4, the
            // indexes are 0, 1, 2, 0, 1. An empty list makes this modulo throw ArithmeticException
            // outside the try, and performRequest turns that into -19.
            int serverIndex = currentRetryCount % sessionRetryCount;
            DefaultHttpClient httpClient = null;
            // 本次请求之后要跳转的Url
            String nextJumpUrl = jumpUrl;
            // 出错时所处的阶段，记录到统计中
            int stage = 2;
            try {
                // For every entry except the last one in the list, Host and x-tx-host are added
                // to this attempt's headers with the request's own host name, so the server still
                // sees that name even though the URL carries the entry's host. A redirect's target
                // and the last entry get neither.
                if (serverIndex < serverCount - 1 && TextUtils.isEmpty(jumpUrl)) {
                    requestStatistic.hostReplaced = true;
                }
                AccessIp currentServer = ipList.get(serverIndex);
                requestStatistic.accessIp = currentServer;
                requestStatistic.tag = rRequest.tag;
                requestStatistic.isHttps = rRequest.isHttps;
                requestStatistic.maxRetryCount = rRequest.maxRetryCount;

                // 超过最大允许时间，不进行重试
                long allCostTime = System.currentTimeMillis() - rRequest.startTime;

                // Once the whole request has run longer than maxCostTime, this attempt switches to
                // the last list entry and sets isTimeOutFlag, so the while condition makes it the
                // final attempt.
                if (allCostTime > rRequest.maxCostTime) {
                    currentServer = ipList.get(ipList.size() - 1);
                    requestStatistic.hostReplaced = false;
                    isTimeOutFlag = true;
                    requestStatistic.isTimeout = true;
                }
                String url;
                // Without a pending redirect, the URL is scheme plus the entry's host, plus its
                // port only when it is not -1, plus the path with exactly one leading slash. With
                // a pending redirect, the Location value, resolved against the URL that gave it,
                // is used.
                if (TextUtils.isEmpty(jumpUrl)) {
                    if (!rRequest.isHttps) {
                        // Online HTTP, default port = 80
                        if (currentServer.port != -1) {
                            url = "http://" + currentServer.host + ":" + currentServer.port;
                        } else {
                            url = "http://" + currentServer.host;
                        }
                    } else {
                        // Online HTTPS, default port = 443
                        if (currentServer.port != -1) {
                            url = "https://" + currentServer.host + ":" + currentServer.port;
                        } else {
                            url = "https://" + currentServer.host;
                        }

                    }
                    String filePath = rRequest.path;
                    if (!TextUtils.isEmpty(filePath)) {
                        if (filePath.startsWith("/")) {
                            url += filePath;
                        } else {
                            url += "/" + filePath;
                        }
                    }

                    requestStatistic.url = url;
                } else {
                    requestStatistic.jumpUrl = jumpUrl;
                    url = jumpUrl;
                    // Clearing nextJumpUrl means the redirect is followed once; only a new 3xx
                    // response on this attempt sets it again.
                    nextJumpUrl = null;
                }
                stage = 3;

                Logger.verbose();

                HttpPost httpRequest = new HttpPost(url);

                // 设置所有的请求Header
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.putAll(rRequest.headers);
                if (requestStatistic.hostReplaced) {
                    headerMap.put("Host", rRequest.host);
                    headerMap.put("x-tx-host", rRequest.host);
                }

                // The stored headers are copied only on a non-redirect attempt here; the isJump
                // branch below copies them again and points X-Online-Host at the redirect's host
                // instead of the request's host.
                if (headerMap.size() > 0 && !isJump) {
                    for (String key : headerMap.keySet()) {
                        httpRequest.setHeader(key, headerMap.get(key));
                    }
                    if (NetworkState.useOnlineHostHeader) {
                        httpRequest.setHeader("X-Online-Host", rRequest.host);
                    }
                }

                // The key plus the attempt number lets each attempt be matched to its
                // RequestStatistic.key, which uses the same "key-count" form.
                httpRequest.setHeader("Halley-sdk", "sdk:" + SdkInfo.getVersion() + " key:" + rRequest.key + "-" + currentRetryCount);

                // 跳转后的请求，使用跳转Url中的host
                if (isJump) {
                    for (String key : headerMap.keySet()) {
                        httpRequest.setHeader(key, headerMap.get(key));
                    }
                    if (NetworkState.useOnlineHostHeader) {
                        httpRequest.setHeader("X-Online-Host", HttpUtil.getHost(url));
                    }
                }
                byte[] postData = rRequest.body;
                if (postData != null && postData.length > 0) {
                    httpRequest.setEntity(new ByteArrayEntity(postData));
                }
                stage = 4;

                HttpParams httpParams = new BasicHttpParams();
                // Automatic redirects are off so that 3xx responses reach the switch below, where
                // the loop follows them itself and counts them.
                HttpClientParams.setRedirecting(httpParams, false);

                DefaultHttpClient client = new DefaultHttpClient(httpParams);
                NetworkState.setupClient(client);

                // Timeouts are in seconds and are converted to milliseconds below. The default is
                // 10 s connect and 20 s read, fast is 5/5, medium is 10/10 and slow is 15/10.
                int connectionTimeout = 10;
                int readTimeout = 20;
                if (NetworkState.isFastNetwork()) {
                    connectionTimeout = 5;
                    readTimeout = 5;
                } else if (NetworkState.isMediumNetwork()) {
                    connectionTimeout = 10;
                    readTimeout = 10;
                } else if (NetworkState.isSlowNetwork()) {
                    connectionTimeout = 15;
                    readTimeout = 10;
                }
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout * 1000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeout * 1000);
                // Zero retries inside the client means each loop pass is exactly one network try,
                // so retries and address rotation are controlled only by this loop.
                client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
                httpClient = client;
                stage = 5;
                requestStatistic.prepareTime = (int) (System.currentTimeMillis() - beginTime);

                long startConnect = System.currentTimeMillis();
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                rResponse.connectTime = (int) (System.currentTimeMillis() - startConnect);
                stage = 6;

                Logger.verbose();
                int respCode = httpResponse.getStatusLine().getStatusCode();
                rResponse.httpResponse = httpResponse;
                if (httpResponse != null && httpResponse.getFirstHeader("Content-Type") != null) {
                    contentType = httpResponse.getFirstHeader("Content-Type").getValue();
                }
                requestStatistic.connectTime = rResponse.connectTime;
                stage = 7;
                switch (respCode) {
                    case 200:
                        // Any 200 ends the retry sequence, so it is marked as the last attempt for
                        // reporting even if reading the body then fails.
                        InputStream inputStream = httpResponse.getEntity().getContent();
                        isLastTime = true;
                        stage = 8;
                        if (rRequest.readBody) {
                            // The body is read into a buffer of maxResponseSize bytes. Allocation
                            // failure returns -8 at once; the finally block still runs, counts the
                            // attempt and reports it.
                            int buffSize = rRequest.maxResponseSize;
                            byte[] buff;
                            try {
                                buff = new byte[buffSize];
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                try {
                                    inputStream.close();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                rResponse.errorCode = -8;
                                requestStatistic.errorMessage = "OutOfMemory buffSize:" + buffSize;
                                requestStatistic.responseSize = buffSize;
                                return rResponse;
                            }
                            int offset = 0;
                            long readTime = System.currentTimeMillis();
                            // read may return fewer bytes than asked, so the loop keeps filling
                            // from offset until end of stream (-1) or until the buffer is full.
                            while (offset < buffSize) {
                                int currentReadSize = inputStream.read(buff, offset, buffSize - offset);
                                if (currentReadSize == -1) {
                                    break;
                                }
                                offset += currentReadSize;
                            }
                            stage = 9;
                            rResponse.readTime = (int) (System.currentTimeMillis() - readTime);
                            requestStatistic.readTime = rResponse.readTime;
                            requestStatistic.responseSize = offset;
                            // A full buffer counts as too long (-1), because the loop stops before
                            // it can see whether more data follows. With maxResponseSize 1024, a
                            // 1024-byte body also gets -1, while 1023 bytes are copied into an
                            // exact-size array.
                            if (offset >= buffSize) {
                                requestStatistic.errorMessage = "Response data too long,size:" + offset;
                                rResponse.errorCode = -1;
                            } else {
                                try {
                                    rResponse.data = new byte[offset];
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                    try {
                                        inputStream.close();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    rResponse.errorCode = -8;
                                    requestStatistic.errorMessage = "OutOfMemory buffSize:" + buffSize;
                                    return rResponse;
                                }
                                System.arraycopy(buff, 0, rResponse.data, 0, offset);
                                rResponse.errorCode = 0;
                            }

                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // When the body is not read, the caller gets the stream through
                            // rResponse.httpResponse; the finally block leaves this client open
                            // because readBody is false and errorCode is 0.
                            Logger.debug();
                            rResponse.errorCode = 0;
                        }
                        // Returning from inside the try still runs the finally block, which
                        // reports the attempt and decides on closing the client before the method
                        // exits.
                        if (rResponse.errorCode == 0) {
                            requestStatistic.warnLevel = 0;
                            return rResponse;
                        }
                        break;
                    case 204:
                    case 408:
                    case 502:
                    case 503:
                    case 504:
                        // These status codes are stored as the error code and the loop moves on to
                        // the next attempt and address.
                        rResponse.errorCode = respCode;
                        break;
                    case 301:
                    case 302:
                    case 303:
                    case 307:
                        // -21 marks an intermediate redirect. The finally block skips reporting
                        // for it, and because nextJumpUrl is set, the attempt is not counted as a
                        // retry.
                        rResponse.errorCode = -21;
                        stage = 10;
                        Header locationHeader = httpResponse.getFirstHeader("location");

                        if (locationHeader != null) {
                            nextJumpUrl = new URL(new URL(url), locationHeader.getValue()).toString();
                            Logger.debug();
                        }

                        // isJump is never reset, so every later attempt of this request takes the
                        // redirect branch for its headers.
                        isJump = true;
                        requestStatistic.isRedirect = true;
                        if (!TextUtils.isEmpty(nextJumpUrl)) {
                            if (!rRequest.followRedirect) {
                                // 不允许跳转，直接返回
                                Logger.debug();
                                // If the caller does not allow redirects, the attempt ends with -7
                                // and the Location value is not fetched.
                                rResponse.errorCode = -7;
                                return rResponse;
                            }
                        } else {
                            // 要求重定向，但响应中没有可用的跳转地址
                            nextJumpUrl = null;
                            // A 3xx with no Location gives -6; nextJumpUrl stays null, so this
                            // counts as an ordinary failed retry.
                            rResponse.errorCode = -6;
                        }
                        break;
                    default:
                        rResponse.errorCode = respCode;
                        break;
                }
            } catch (Exception e) {
                Logger.error();
                requestStatistic.exceptionName = e.getClass().getSimpleName();
                requestStatistic.errorMessage = stage + " " + HttpUtil.getExceptionInfo(e);
                // Exception types are mapped to distinct codes only while the network is up;
                // otherwise -4 is used, which the finally block treats as a reason to stop
                // retrying.
                if (NetworkState.isNetworkAvailable()) {
                    if (e instanceof ConnectTimeoutException) {
                        rResponse.errorCode = -10;
                    } else if (e instanceof SocketTimeoutException) {
                        rResponse.errorCode = -11;
                    } else if (e instanceof NoHttpResponseException) {
                        rResponse.errorCode = -13;
                    } else if (e instanceof UnknownHostException) {
                        rResponse.errorCode = -14;
                    } else if (e instanceof HttpHostConnectException) {
                        rResponse.errorCode = -15;
                    } else if (e instanceof IllegalArgumentException) {
                        rResponse.errorCode = -16;
                    } else if (e instanceof IllegalStateException) {
                        rResponse.errorCode = -22;
                    } else if (e instanceof SocketException) {
                        rResponse.errorCode = -12;
                    } else {
                        rResponse.errorCode = -3;
                    }
                } else {
                    rResponse.errorCode = -4;
                }
                // Any message containing "Permission" replaces the code chosen above with -18.
                if (requestStatistic.errorMessage.contains("Permission")) {
                    rResponse.errorCode = -18;
                }
            } catch (Throwable e) {
                // 非Exception的错误不设置错误码，按普通失败继续重试
            } finally {
                requestStatistic.key = rRequest.key + "-" + currentRetryCount;
                requestStatistic.retryCount = currentRetryCount;
                // Redirects do not use up retries until more than 6 come in a row. For example,
                // the 7th consecutive redirect raises hasJumpCount to 7, which adds one to
                // currentRetryCount, resets the counter and sets -5.
                if (!TextUtils.isEmpty(nextJumpUrl)) {
                    hasJumpCount++;
                    if (hasJumpCount > 6) {
                        currentRetryCount++;
                        hasJumpCount = 0;
                        rResponse.errorCode = -5;
                    }
                } else {
                    hasJumpCount = 0;
                    currentRetryCount++;
                }
                // Statistics go out only when a report key is set, and never for an intermediate
                // -21 redirect, so one followed redirect chain yields one report.
                if (!TextUtils.isEmpty(SdkInfo.getReportKey()) && rResponse.errorCode != -21) {
                    rResponse.totalTime = (int) (System.currentTimeMillis() - rRequest.startTime);
                    requestStatistic.errorCode = rResponse.errorCode;
                    requestStatistic.contentType = contentType;
                    requestStatistic.totalTime = rResponse.totalTime;
                    requestStatistic.costTime = (int) (System.currentTimeMillis() - beginTime);
                    requestStatistic.jumpUrl = nextJumpUrl;
                    if (rRequest.body != null) {
                        requestStatistic.bodyLength = rRequest.body.length;
                    } else {
                        requestStatistic.bodyLength = 0;
                    }
                    requestStatistic.isLastRetry = isLastTime;
                    // warnLevel 1 marks a failure on the final attempt; a success before this
                    // point sets warnLevel 0 in the 200 branch.
                    if (isLastTime && requestStatistic.errorCode != 0) {
                        // 最后一次重试，没有成功
                        requestStatistic.warnLevel = 1;
                    }
                    requestStatistic.extra = rRequest.extra;
                    // Reporting and the onStatistic callback run under a Throwable catch, so a
                    // failing listener cannot end the retry loop or replace the response.
                    try {
                        ReportManager.getInstance().submit(new ReportTask(requestStatistic));
                        rRequest.onStatistic(requestStatistic);
                        Logger.debug();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // The client is shut down after any error or after the body has been copied; a
                // success without a body read keeps it open for the caller's stream.
                if (httpClient != null && (rRequest.readBody || rResponse.errorCode != 0)) {
                    httpClient.getConnectionManager().shutdown();
                }
                // Retrying stops when the network is unavailable (-4), on -17, or when this single
                // attempt took longer than isTimedOut allows.
                if (rResponse.errorCode == -4 || rResponse.errorCode == -17 || isTimedOut(beginTime)) {
                    break;
                }
                // A redirect target found in this attempt becomes the URL for the next pass of the
                // loop.
                jumpUrl = nextJumpUrl;
            }
        }

        // When attempts run out, the result is the Response of the last attempt with its error
        // code.
        return rResponse;
    }

    /**
     * 执行请求
     *
     * @param request {@code Request} 请求
     * @return { @code Response} 响应
     */
    public static Response performRequest(final Request request) {
        Response response = null;
        try {
            // startTime must be set before executeWithRetry, which measures the DNS cost, the
            // maxCostTime budget and totalTime from it.
            request.startTime = System.currentTimeMillis();
            Logger.debug();
            response = executeWithRetry(request);
            Logger.debug();
        } catch (Throwable e) {
            // Any Throwable that escapes, including one thrown outside the per-attempt try,
            // becomes a new Response with code -19, so callers always get a non-null result.
            response = new Response();
            response.errorCode = -19;
        }
        return response;
    }

}
