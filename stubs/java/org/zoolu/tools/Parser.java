/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Reads a text word by word (words are split by white space).
 */
package org.zoolu.tools;

public class Parser {

    private final String text;
    private int index;

    public Parser(String text) {
        this.text = text;
    }

    /**
     * Skips the next word.
     */
    public Parser skipString() {
        getString();
        return this;
    }

    /**
     * The next word, "" at the end.
     */
    public String getString() {
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        int start = index;
        while (index < text.length() && !Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        return text.substring(start, index);
    }
}
