/*
 * One address a request may be sent to.
 */
package net.rentarex;

public class AccessIp {

    public String host;
    public int port;

    public AccessIp(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
