/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. A SIP URI "sip:user@host:port" (RFC 3261 19.1); URI parameters are dropped.
 */
package org.zoolu.sip.address;

public class SipURL {

    private final String user;
    private String host;
    private int port = -1;

    /**
     * Takes "sip:user@host:port", "user@host" or "host:port"; "sip:" and the user are optional.
     */
    public SipURL(String url) {
        url = url.trim();
        if (url.startsWith("sip:")) {
            url = url.substring(4);
        } else if (url.startsWith("sips:")) {
            url = url.substring(5);
        }
        int semicolon = url.indexOf(';');
        if (semicolon >= 0) {
            url = url.substring(0, semicolon);
        }
        int at = url.lastIndexOf('@');
        user = at >= 0 ? url.substring(0, at) : null;
        setHost(url.substring(at + 1));
    }

    /**
     * The host may carry a port, "host:port".
     */
    public SipURL(String user, String host) {
        this.user = user;
        setHost(host.trim());
    }

    private void setHost(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        host = hostPort;
        if (colon > 0) {
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1));
                host = hostPort.substring(0, colon);
            } catch (NumberFormatException e) {
                port = -1;
            }
        }
    }

    public String getUserName() {
        return user;
    }

    public String getHost() {
        return host;
    }

    /**
     * -1 when the URI names no port.
     */
    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return "sip:" + (user != null ? user + "@" : "") + host + (port >= 0 ? ":" + port : "");
    }
}
