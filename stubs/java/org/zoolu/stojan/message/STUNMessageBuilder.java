/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Builds a STUN message (RFC 3489 layout): a 20-byte header (2-byte type, 2-byte length
 * of the attributes, 16-byte transaction id), then the attributes, each a 2-byte type, a 2-byte
 * value length and the value padded with zeros to a multiple of 4 bytes; all big-endian.
 */
package org.zoolu.stojan.message;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class STUNMessageBuilder {

    private int type;
    private final byte[] transaction = new byte[16];
    private final ByteArrayOutputStream attributes = new ByteArrayOutputStream();

    /**
     * The type from the message class (0 request, 1 indication, 2 success, 3 error response) and
     * the method (1 binding), with the class bits among the method bits as in RFC 5389:
     * messageType(0, 1) gives 0x0001, a binding request.
     */
    public void messageType(int messageClass, int method) {
        type = (method & 0x000F) | (method & 0x0070) << 1 | (method & 0x0F80) << 2 | (messageClass & 1) << 4 | (messageClass & 2) << 7;
    }

    /**
     * The transaction id: the number's last 16 bytes, left-padded with zeros.
     */
    public void transaction(BigInteger id) {
        byte[] bytes = id.toByteArray();
        int length = Math.min(bytes.length, 16);
        Arrays.fill(transaction, (byte) 0);
        System.arraycopy(bytes, bytes.length - length, transaction, 16 - length, length);
    }

    /**
     * Adds an attribute.
     */
    public void value(int type, byte[] value) {
        attributes.write(type >> 8);
        attributes.write(type);
        attributes.write(value.length >> 8);
        attributes.write(value.length);
        attributes.write(value, 0, value.length);
        for (int i = value.length; i % 4 != 0; i++) {
            attributes.write(0);
        }
    }

    public byte[] build() {
        byte[] body = attributes.toByteArray();
        return ByteBuffer.allocate(20 + body.length).putShort((short) type).putShort((short) body.length).put(transaction).put(body).array();
    }
}
