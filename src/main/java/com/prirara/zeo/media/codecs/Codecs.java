package com.prirara.zeo.media.codecs;

import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;

/**
 * The codecs we offer, in order of preference: G.711 u-law (PCMU) and A-law (PCMA).
 */
public class Codecs {

    private static final Codec[] codecs = {new Codec(0, "PCMU"), new Codec(8, "PCMA")};

    public static class Map {
        public Codec codec;
        public int number;

        public Map(int number, Codec codec) {
            this.number = number;
            this.codec = codec;
        }
    }

    /**
     * The payload numbers of all our codecs, for our offer.
     */
    public static int[] getCodecs() {
        int[] numbers = new int[codecs.length];
        for (int i = 0; i < codecs.length; i++)
            numbers[i] = codecs[i].number();
        return numbers;
    }

    /**
     * The codec with this payload number, or null.
     */
    public static Codec get(int number) {
        for (Codec codec : codecs) {
            if (codec.number() == number)
                return codec;
        }
        return null;
    }

    /**
     * The first format of the descriptor's audio line that we have; null when there is no audio
     * line or none of its formats is ours.
     */
    public static Map getCodec(SessionDescriptor sd) {
        MediaDescriptor audio = sd.getMediaDescriptor("audio");
        if (audio == null)
            return null;
        for (String format : audio.getMedia().getFormats()) {
            for (Codec codec : codecs) {
                if (String.valueOf(codec.number()).equals(format.trim()))
                    return new Map(codec.number(), codec);
            }
        }
        return null;
    }
}
