/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Makes MESSAGE requests (RFC 3428).
 */
package org.zoolu.sip.message;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.provider.SipProvider;

public class MessageFactory {

    /**
     * A MESSAGE to the recipient with a Subject header, Content-Type and body.
     */
    public static Message createMessageRequest(SipProvider provider, NameAddress recipient, NameAddress from, String subject, String contentType, String body) {
        Message request = BaseMessageFactory.createRequest(provider, "MESSAGE", recipient.getAddress(), recipient, from, null, contentType, body);
        request.addHeader(new Header("Subject", subject), false);
        return request;
    }
}
