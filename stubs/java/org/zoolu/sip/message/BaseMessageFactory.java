/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Makes new requests (a fresh branch, From tag and Call-ID each, CSeq 1) and responses.
 */
package org.zoolu.sip.message;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.provider.SipProvider;

public class BaseMessageFactory {

    /**
     * An INVITE carrying the SDP offer.
     */
    public static Message createInviteRequest(SipProvider provider, SipURL requestUri, NameAddress to, NameAddress from, NameAddress contact, String sdp) {
        return createRequest(provider, "INVITE", requestUri, to, from, contact, "application/sdp", sdp);
    }

    /**
     * Contact and the body (with its Content-Type) are left out when null.
     */
    public static Message createRequest(SipProvider provider, String method, SipURL requestUri, NameAddress to, NameAddress from, NameAddress contact, String contentType, String body) {
        Message request = new Message(method + " " + requestUri + " SIP/2.0");
        request.addHeader(new Header("Via", provider.newVia()), false);
        request.addHeader(new Header("Max-Forwards", "70"), false);
        request.addHeader(new Header("To", to.toString()), false);
        request.addHeader(new Header("From", from + ";tag=" + SipProvider.newToken()), false);
        request.addHeader(new Header("Call-ID", SipProvider.newToken()), false);
        request.addHeader(new Header("CSeq", "1 " + method), false);
        if (contact != null) {
            request.addHeader(new Header("Contact", contact.toString()), false);
        }
        if (body != null) {
            request.addHeader(new Header("Content-Type", contentType), false);
            request.setBody(body);
        }
        return request;
    }

    /**
     * A response to a received request, going back to where the request came from.
     */
    public static Message createResponse(Message request, int code, String reason) {
        Message response = new Message("SIP/2.0 " + code + " " + reason);
        for (Header via : request.getHeaders("Via")) {
            response.addHeader(via, false);
        }
        response.addHeader(request.getHeader("From"), false);
        response.addHeader(request.getHeader("To"), false);
        response.addHeader(request.getHeader("Call-ID"), false);
        response.addHeader(request.getHeader("CSeq"), false);
        response.remote = request.remote;
        return response;
    }
}
