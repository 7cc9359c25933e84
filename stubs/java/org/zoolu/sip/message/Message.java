/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. A SIP request or response as RFC 3261 text: first line, "Name: value" headers (names
 * compared case-insensitively), CRLF line ends. Content-Length is not kept as a header: it is
 * worked out from the body whenever the message is written.
 */
package org.zoolu.sip.message;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.StatusLine;

public class Message {

    private final String firstLine;
    private final Vector<Header> headers = new Vector<Header>();
    private String body = "";
    /**
     * Where a received message came from; a response made for a request goes back there.
     */
    public InetSocketAddress remote;

    /**
     * Parses a whole message, or starts a new one from its first line alone, such as
     * "BYE sip:user@host SIP/2.0".
     */
    public Message(String text) {
        String head = text;
        byte[] rest = new byte[0];
        int blank = text.indexOf("\r\n\r\n");
        int skip = 4;
        if (blank < 0) {
            blank = text.indexOf("\n\n");
            skip = 2;
        }
        if (blank >= 0) {
            head = text.substring(0, blank);
            rest = text.substring(blank + skip).getBytes(StandardCharsets.UTF_8);
        }
        String[] lines = head.split("\r?\n");
        firstLine = lines[0].trim();
        int length = rest.length;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = lines[i].substring(0, colon).trim();
            String value = lines[i].substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                try {
                    length = Math.min(Integer.parseInt(value), rest.length);
                } catch (NumberFormatException e) {
                }
            } else {
                headers.add(new Header(name, value));
            }
        }
        body = new String(rest, 0, length, StandardCharsets.UTF_8);
    }

    public boolean isRequest() {
        return !firstLine.startsWith("SIP/") && firstLine.endsWith(" SIP/2.0");
    }

    /**
     * The method of a request, or for a response the method its CSeq names.
     */
    public String getMethod() {
        if (isRequest()) {
            return firstLine.substring(0, firstLine.indexOf(' '));
        }
        Header cseq = getHeader("CSeq");
        return cseq == null ? "" : cseq.getValue().substring(cseq.getValue().indexOf(' ') + 1).trim();
    }

    public SipURL getRequestURI() {
        return new SipURL(firstLine.split(" ")[1]);
    }

    /**
     * Null for a request.
     */
    public StatusLine getStatusLine() {
        if (!firstLine.startsWith("SIP/2.0 ")) {
            return null;
        }
        String[] parts = firstLine.split(" ", 3);
        try {
            return new StatusLine(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The branch of the top Via and the CSeq method, which together name the client transaction
     * of a request or of its responses.
     */
    public String getTransactionKey() {
        Header via = getHeader("Via");
        int branch = via == null ? -1 : via.getValue().indexOf("branch=");
        if (branch < 0) {
            return "";
        }
        return via.getValue().substring(branch + 7).split("[;, ]")[0] + " " + getMethod();
    }

    /**
     * The first header of that name, or null.
     */
    public Header getHeader(String name) {
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    public boolean hasHeader(String name) {
        return getHeader(name) != null;
    }

    /**
     * Adds the header before all others when top is true, else after them.
     */
    public void addHeader(Header header, boolean top) {
        if (top) {
            headers.add(0, header);
        } else {
            headers.add(header);
        }
    }

    /**
     * Replaces the first header of that name, or adds it when there is none.
     */
    public void setHeader(Header header) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).getName().equalsIgnoreCase(header.getName())) {
                headers.set(i, header);
                return;
            }
        }
        headers.add(header);
    }

    /**
     * All headers of that name, in order (the Via headers a response copies).
     */
    public Vector<Header> getHeaders(String name) {
        Vector<Header> found = new Vector<Header>();
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                found.add(header);
            }
        }
        return found;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body == null ? "" : body;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(firstLine).append("\r\n");
        for (Header header : headers) {
            text.append(header).append("\r\n");
        }
        text.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        return text.append(body).toString();
    }
}
