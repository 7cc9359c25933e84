package com.prirara.zeo.media;

import java.math.BigInteger;
import java.util.Random;

import org.zoolu.stojan.message.STUNMessageBuilder;

public class Stun {

    public static final String ALLOWED_CHARACTERS = "7599466483973386934226859583984648543683";

    /**
     * Characters are drawn uniformly from ALLOWED_CHARACTERS with repetition; size 0 gives an
     * empty string.
     */
    public static String getRandomString(int sizeOfRandomString)
    {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    public static byte[] getStun(byte[] mediaPacket) {
        STUNMessageBuilder stunMessageBuilder = new STUNMessageBuilder();
        stunMessageBuilder.messageType(0, 1);
        // If nextInt(n) returns 0 to n-1, the transaction value lies between 1000 and 9000.
        stunMessageBuilder.transaction(BigInteger.valueOf(org.zoolu.tools.Random.nextInt(8001) + 1000));
        stunMessageBuilder.value(6, getRandomString(5).getBytes());
        stunMessageBuilder.value(10, mediaPacket);
        return stunMessageBuilder.build();
    }

}
