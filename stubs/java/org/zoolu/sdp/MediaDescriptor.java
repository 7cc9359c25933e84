/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. One SDP media description: its "m=" line and the "a=" lines that follow it.
 */
package org.zoolu.sdp;

import java.util.Vector;

public class MediaDescriptor {

    final MediaField media;
    final Vector<AttributeField> attributes;

    MediaDescriptor(MediaField media, Vector<AttributeField> attributes) {
        this.media = media;
        this.attributes = attributes;
    }

    public MediaField getMedia() {
        return media;
    }

    @Override
    public String toString() {
        StringBuilder lines = new StringBuilder("m=").append(media).append("\r\n");
        for (AttributeField attribute : attributes) {
            lines.append("a=").append(attribute).append("\r\n");
        }
        return lines.toString();
    }
}
