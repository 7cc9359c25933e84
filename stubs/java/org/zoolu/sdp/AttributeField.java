/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. An SDP attribute (RFC 4566 5.13): toString gives "name:value" or "name", without "a=".
 */
package org.zoolu.sdp;

public class AttributeField {

    final String name;
    final String value;

    /**
     * value null for a flag attribute such as "sendrecv".
     */
    public AttributeField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? name : name + ":" + value;
    }
}
