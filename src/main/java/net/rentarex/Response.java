/*
 * The outcome of a request: 0 or an error code, the body read, the HTTP response, and its timings
 * in milliseconds. The code is -3, a failure, until an attempt sets it.
 */
package net.rentarex;

import org.apache.http.HttpResponse;

public class Response {

    public int errorCode = -3;
    public byte[] data = null;
    public HttpResponse httpResponse = null;
    public int connectTime = 0;
    public int readTime = 0;
    public int totalTime = 0;
}
