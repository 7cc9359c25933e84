/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. An SDP session description (RFC 4566). Its fields are kept as the text after "x=":
 * getConnection() gives "IN IP4 127.0.0.1", getOrigin() "user 0 0 IN IP4 127.0.0.1". Only the
 * v, o, s, c, t, m and a lines are kept; a "c=" line of a media description is read as the
 * session's.
 */
package org.zoolu.sdp;

import java.util.Vector;

public class SessionDescriptor {

    private String origin;
    private String sessionName;
    private String connection;
    private String time;
    private final Vector<AttributeField> attributes = new Vector<AttributeField>();
    private final Vector<MediaDescriptor> media = new Vector<MediaDescriptor>();

    /**
     * Parses SDP text; null gives an empty description.
     */
    public SessionDescriptor(String sdp) {
        if (sdp == null) {
            return;
        }
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.length() < 2 || line.charAt(1) != '=') {
                continue;
            }
            String value = line.substring(2).trim();
            switch (line.charAt(0)) {
                case 'o':
                    origin = value;
                    break;
                case 's':
                    sessionName = value;
                    break;
                case 'c':
                    connection = value;
                    break;
                case 't':
                    time = value;
                    break;
                case 'm':
                    media.add(new MediaDescriptor(parseMedia(value), new Vector<AttributeField>()));
                    break;
                case 'a':
                    int colon = value.indexOf(':');
                    AttributeField attribute = colon < 0 ? new AttributeField(value, null) : new AttributeField(value.substring(0, colon), value.substring(colon + 1));
                    (media.isEmpty() ? attributes : media.lastElement().attributes).add(attribute);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A new description owned by owner at address (IPv4), with no media yet.
     */
    public SessionDescriptor(String owner, String address) {
        this("o=" + owner + " 0 0 IN IP4 " + address + "\ns=-\nc=IN IP4 " + address + "\nt=0 0");
    }

    /**
     * A new description from the values of its fields, with no media yet.
     */
    public SessionDescriptor(String origin, String sessionName, String connection, String time) {
        this.origin = origin;
        this.sessionName = sessionName;
        this.connection = connection;
        this.time = time;
    }

    private static MediaField parseMedia(String line) {
        String[] parts = line.split("\\s+");
        String[] port = parts[1].split("/");
        Vector<String> formats = new Vector<String>();
        for (int i = 3; i < parts.length; i++) {
            formats.add(parts[i]);
        }
        return new MediaField(parts[0], Integer.parseInt(port[0]), port.length > 1 ? Integer.parseInt(port[1]) : 0, parts[2], formats);
    }

    public String getOrigin() {
        return origin;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getConnection() {
        return connection;
    }

    public String getTime() {
        return time;
    }

    public Vector<MediaDescriptor> getMediaDescriptors() {
        return media;
    }

    /**
     * The first media description of that type ("audio"), or null.
     */
    public MediaDescriptor getMediaDescriptor(String type) {
        for (MediaDescriptor descriptor : media) {
            if (descriptor.getMedia().getMedia().equals(type)) {
                return descriptor;
            }
        }
        return null;
    }

    public void addMedia(MediaField field, Vector<AttributeField> attributes) {
        media.add(new MediaDescriptor(field, attributes));
    }

    /**
     * The SDP text, CRLF line ends.
     */
    @Override
    public String toString() {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        sdp.append("o=").append(origin).append("\r\n");
        sdp.append("s=").append(sessionName).append("\r\n");
        if (connection != null) {
            sdp.append("c=").append(connection).append("\r\n");
        }
        sdp.append("t=").append(time).append("\r\n");
        for (AttributeField attribute : attributes) {
            sdp.append("a=").append(attribute).append("\r\n");
        }
        for (MediaDescriptor descriptor : media) {
            sdp.append(descriptor);
        }
        return sdp.toString();
    }
}
