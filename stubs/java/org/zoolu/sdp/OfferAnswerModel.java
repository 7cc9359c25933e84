/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Matches an SDP offer with an answer (RFC 3264).
 */
package org.zoolu.sdp;

import java.util.Vector;

public class OfferAnswerModel {

    /**
     * The offer, keeping of each media description only the formats (in the offer's order) that
     * the answer's description of the same media type also has, and the rtpmap and fmtp
     * attributes of those; a media description with none left, or none in the answer, is dropped.
     */
    public static SessionDescriptor makeSessionDescriptorProduct(SessionDescriptor offer, SessionDescriptor answer) {
        SessionDescriptor product = new SessionDescriptor(offer.getOrigin(), offer.getSessionName(), offer.getConnection(), offer.getTime());
        for (MediaDescriptor offered : offer.getMediaDescriptors()) {
            MediaDescriptor answered = answer.getMediaDescriptor(offered.media.media);
            if (answered == null) {
                continue;
            }
            Vector<String> formats = new Vector<String>();
            for (String format : offered.media.formats) {
                if (answered.media.formats.contains(format)) {
                    formats.add(format);
                }
            }
            if (formats.isEmpty()) {
                continue;
            }
            Vector<AttributeField> attributes = new Vector<AttributeField>();
            for (AttributeField attribute : offered.attributes) {
                boolean formatAttribute = attribute.name.equals("rtpmap") || attribute.name.equals("fmtp");
                if (!formatAttribute || attribute.value != null && formats.contains(attribute.value.split(" ")[0])) {
                    attributes.add(attribute);
                }
            }
            MediaField media = offered.media;
            product.addMedia(new MediaField(media.media, media.port, media.ports, media.transport, formats), attributes);
        }
        return product;
    }
}
