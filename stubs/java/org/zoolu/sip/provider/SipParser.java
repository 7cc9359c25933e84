/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Reads an address out of text.
 */
package org.zoolu.sip.provider;

import org.zoolu.sip.address.NameAddress;

public class SipParser {

    private final String text;

    public SipParser(String text) {
        this.text = text;
    }

    public NameAddress getNameAddress() {
        return new NameAddress(text);
    }
}
