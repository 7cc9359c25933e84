/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. A call with digest credentials and DTMF by INFO.
 */
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

public class ExtendedCall extends Call {

    /**
     * from is already in the INVITE handed to call(); user and passwd answer 401/407 challenges,
     * in the given realm or, when null, the challenge's.
     */
    public ExtendedCall(SipProvider provider, NameAddress from, String user, String realm, String passwd, CallListenerAdapter listener) {
        super(provider, user, realm, passwd, listener);
    }

    /**
     * Sends the digit as an INFO with an application/dtmf-relay body; only on an answered call.
     */
    public void info(char digit, int duration) {
        if (!isActive()) {
            return;
        }
        Message info = newRequest("INFO");
        info.addHeader(new Header("Content-Type", "application/dtmf-relay"), false);
        info.setBody("Signal=" + digit + "\r\nDuration=" + duration + "\r\n");
        start(info);
    }
}
