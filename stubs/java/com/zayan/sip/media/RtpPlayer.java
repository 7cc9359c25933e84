/*
 * Stand-in for the maker's native media engine (a JNI library that cannot be had). It codes G.711
 * u-law (payload 0) and A-law (payload 8) for real, with the standard ITU-T G.711 algorithms. The
 * maker's media cipher is not reproduced: the key given to p() and the cipher flag given to y()
 * are ignored, so packets go out as plain G.711.
 */
package com.zayan.sip.media;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RtpPlayer {

    /** A frame whose samples all lie within this level counts as silent for VAD. */
    private static final int SILENCE = 64;

    private static final short[] SEG_UEND = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
    private static final short[] SEG_AEND = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /** Open sessions: handle to {codec, vad}. */
    private static final Map<Integer, int[]> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);

    /**
     * Takes the engine's key; only the unreproduced cipher would use it.
     */
    public static void p(Context context, short[] key) {
    }

    /**
     * Opens a session for a codec (0 or 8) and returns its handle; vad 1 makes m() drop silent
     * frames. The other arguments only matter to the maker's engine and are ignored.
     */
    public static int y(short codec, short param, byte cipher, byte vad, int localPort, int unused, String mediaIP) {
        int handle = nextHandle.getAndIncrement();
        sessions.put(handle, new int[]{codec, vad});
        return handle;
    }

    /**
     * Encodes n samples from pcm[offset] into out; returns the byte count, 0 for a silent frame
     * when VAD is on, for n <= 0 or for an unknown handle.
     */
    public static int m(int handle, short[] pcm, int offset, byte[] out, int n, int n2, int unused) {
        int[] session = sessions.get(handle);
        if (session == null || n <= 0)
            return 0;
        if (session[1] != 0 && isSilent(pcm, offset, n))
            return 0;
        for (int i = 0; i < n; i++)
            out[i] = session[0] == 8 ? linear2alaw(pcm[offset + i]) : linear2ulaw(pcm[offset + i]);
        return n;
    }

    /**
     * Decodes the payload; codecAndLength holds the codec number in its upper 16 bits and the
     * payload length in its lower 16. Returns the sample count.
     */
    public static int M(int handle, byte[] payload, short[] pcmOut, int codecAndLength) {
        int codec = codecAndLength >>> 16;
        int length = Math.min(codecAndLength & 0xFFFF, Math.min(payload.length, pcmOut.length));
        for (int i = 0; i < length; i++)
            pcmOut[i] = codec == 8 ? alaw2linear(payload[i]) : ulaw2linear(payload[i]);
        return length;
    }

    public static void c(int handle) {
        sessions.remove(handle);
    }

    private static boolean isSilent(short[] pcm, int offset, int n) {
        for (int i = 0; i < n; i++) {
            if (Math.abs(pcm[offset + i]) > SILENCE)
                return false;
        }
        return true;
    }

    private static int search(int value, short[] table) {
        for (int i = 0; i < table.length; i++) {
            if (value <= table[i])
                return i;
        }
        return table.length;
    }

    static byte linear2alaw(short pcm) {
        int value = pcm >> 3;
        int mask;
        if (value >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            value = -value - 1;
        }
        int seg = search(value, SEG_AEND);
        if (seg >= 8)
            return (byte) (0x7F ^ mask);
        int aval = seg << 4;
        aval |= seg < 2 ? (value >> 1) & 0x0F : (value >> seg) & 0x0F;
        return (byte) (aval ^ mask);
    }

    static short alaw2linear(byte alaw) {
        int a = (alaw ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            t += 0x108;
            t <<= seg - 1;
        }
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    static byte linear2ulaw(short pcm) {
        int value = pcm >> 2;
        int mask;
        if (value < 0) {
            value = -value;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        if (value > 8159)
            value = 8159;
        value += 0x84 >> 2;
        int seg = search(value, SEG_UEND);
        if (seg >= 8)
            return (byte) (0x7F ^ mask);
        int uval = (seg << 4) | ((value >> (seg + 1)) & 0x0F);
        return (byte) (uval ^ mask);
    }

    static short ulaw2linear(byte ulaw) {
        int u = ~ulaw & 0xFF;
        int t = ((u & 0x0F) << 3) + 0x84;
        t <<= (u & 0x70) >> 4;
        return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }
}
