/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. An SDP media line (RFC 4566 5.14): toString gives "audio 4000 RTP/AVP 0 8 101",
 * without "m=".
 */
package org.zoolu.sdp;

import java.util.Vector;

public class MediaField {

    final String media;
    final int port;
    final int ports;
    final String transport;
    final Vector<String> formats;

    /**
     * ports is the number of ports from port on; 0 (or 1) leaves it out of the line.
     */
    public MediaField(String media, int port, int ports, String transport, Vector<String> formats) {
        this.media = media;
        this.port = port;
        this.ports = ports;
        this.transport = transport;
        this.formats = formats;
    }

    /**
     * The media type, such as "audio".
     */
    public String getMedia() {
        return media;
    }

    public int getPort() {
        return port;
    }

    /**
     * The payload formats in the line's order, such as "0", "8", "101".
     */
    public Vector<String> getFormats() {
        return formats;
    }

    @Override
    public String toString() {
        StringBuilder line = new StringBuilder(media).append(' ').append(port);
        if (ports > 1) {
            line.append('/').append(ports);
        }
        line.append(' ').append(transport);
        for (String format : formats) {
            line.append(' ').append(format);
        }
        return line.toString();
    }
}
