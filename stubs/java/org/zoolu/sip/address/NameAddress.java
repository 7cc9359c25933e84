/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. A name-addr of From, To and Contact: an optional display name and a SIP URI.
 */
package org.zoolu.sip.address;

public class NameAddress {

    private String displayName;
    private final SipURL url;

    /**
     * Takes "\"Name\" <sip:user@host>;params", "<sip:user@host>", "sip:user@host" or "user@host";
     * header parameters such as ";tag=" are dropped.
     */
    public NameAddress(String text) {
        text = text.trim();
        int lt = text.indexOf('<');
        if (lt >= 0) {
            String name = text.substring(0, lt).trim().replace("\"", "");
            displayName = name.isEmpty() ? null : name;
            int gt = text.indexOf('>', lt);
            url = new SipURL(text.substring(lt + 1, gt > lt ? gt : text.length()));
        } else {
            url = new SipURL(text);
        }
    }

    public NameAddress(SipURL url) {
        this.url = url;
    }

    public SipURL getAddress() {
        return url;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return (displayName != null ? "\"" + displayName + "\" " : "") + "<" + url + ">";
    }
}
