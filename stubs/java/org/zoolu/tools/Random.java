/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Random numbers for the stack.
 */
package org.zoolu.tools;

public class Random {

    private static final java.util.Random random = new java.util.Random();

    /**
     * From 0 to n-1.
     */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }
}
