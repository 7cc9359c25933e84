package com.prirara.zeo.media;

/**
 * An RTP version 2 packet built in a caller's buffer: a 12-byte header (no padding, extension or
 * CSRCs, marker 0, SSRC 0) followed by the payload.
 */
public class RtpPacket {

    private final byte[] packet;
    private int packetLength;

    public RtpPacket(byte[] buffer, int length) {
        this.packet = buffer;
        this.packetLength = length;
        packet[0] = (byte) 0x80;
    }

    public void setPayloadType(int payloadType) {
        packet[1] = (byte) ((packet[1] & 0x80) | (payloadType & 0x7F));
    }

    public void setSequenceNumber(int sequenceNumber) {
        packet[2] = (byte) (sequenceNumber >> 8);
        packet[3] = (byte) sequenceNumber;
    }

    /**
     * Keeps the low 32 bits.
     */
    public void setTimestamp(long timestamp) {
        packet[4] = (byte) (timestamp >> 24);
        packet[5] = (byte) (timestamp >> 16);
        packet[6] = (byte) (timestamp >> 8);
        packet[7] = (byte) timestamp;
    }

    /**
     * Copies length bytes of payload behind the header; the packet then ends there.
     */
    public void setPayload(byte[] payload, int length) {
        System.arraycopy(payload, 0, packet, 12, length);
        packetLength = 12 + length;
    }

    public byte[] getPacket() {
        return packet;
    }

    public int getLength() {
        return packetLength;
    }
}
