package com.prirara.zeo.media.codecs;

/**
 * A G.711 codec as the SDP names it: the payload number, the rtpmap name and the clock rate. The
 * coding itself is done by the media engine (RtpPlayer), which gets the payload number.
 */
public class Codec {

    private final int number;
    private final String userName;

    public Codec(int number, String userName) {
        this.number = number;
        this.userName = userName;
    }

    public int number() {
        return number;
    }

    public String userName() {
        return userName;
    }

    public int samp_rate() {
        return 8000;
    }

    /**
     * G.711 needs no tables or state before use, so there is nothing to set up.
     */
    public void init() {
    }
}
