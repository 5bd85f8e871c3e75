/*
 * The addresses a request is tried on: each resolved address of its host with the request's port,
 * and last the host name itself, so the last attempt goes to the name. It also checks whether the
 * request goes through a proxy, before the first attempt sets its headers.
 */
package net.rentarex;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DnsResult {

    public String onlineHost;
    public List<AccessIp> accessIps = new ArrayList<AccessIp>();
    public String dnsInfo;

    public DnsResult(Request request) {
        onlineHost = request.host;
        NetworkState.checkProxy();
        int port = request.ports[0];
        if (isAddress(request.host)) {
            dnsInfo = "address:" + request.host;
        } else {
            try {
                StringBuilder resolved = new StringBuilder();
                for (InetAddress address : InetAddress.getAllByName(request.host)) {
                    String ip = address.getHostAddress();
                    if (address instanceof Inet6Address) {
                        ip = "[" + ip + "]";
                    }
                    accessIps.add(new AccessIp(ip, port));
                    resolved.append(resolved.length() > 0 ? "," : "").append(ip);
                }
                dnsInfo = "resolved:" + resolved;
            } catch (Exception e) {
                dnsInfo = "failed:" + HttpUtil.getExceptionInfo(e);
            }
        }
        accessIps.add(new AccessIp(request.host, port));
    }

    private static boolean isAddress(String host) {
        return host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.startsWith("[") || host.contains(":");
    }
}
