/*
 * Queries an account balance over SIP and reports it through SipCallBack.udpBalanceCallback. The
 * constructor opens a SipProvider, so send can only follow construction. send builds a request
 * through MessageFactory.createMessageRequest, adds a "burl" header and starts a TransactionClient
 * with this object as listener. The outcome comes back through the on-Trans callbacks: success
 * gives 4000 with a "$ "-prefixed rounded number or "", failure gives 4001 and timeout gives 4002,
 * both with null. transmode is static, so the last mode passed to send is shared by every
 * instance.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SipBalance implements TransactionClientListener {

    /**
     * Matches an optional sign, digits, an optional fraction and an optional exponent; matches()
     * uses the first hit, so "Bal: 12.5 USD" yields "12.5".
     */
    public String numberPattern = "[-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?";
    /**
     * Static and overwritten by every send call, even with a value that is not in protocols.
     */
    public static String transmode = "tcp";
    public static String[] protocols = new String[]{"tls", "udp", "tcp"};

    public SipCallBack callback;
    public SipProvider sipProvider;
    public NameAddress identity = null;


    public SipBalance(SipCallBack sipCallBack) {
        this.callback = sipCallBack;

        // Until send runs, the provider uses tcp as its default transport.
        sipProvider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber());
        sipProvider.setDefaultTransport("tcp");

    }

    /**
     * new BigDecimal(float) takes the float's exact binary value before HALF_UP rounding, so
     * round(2.34567f, 4) gives 2.3457; the result is a float again, so trailing zeros are lost
     * (2.5 prints as 2.5, not 2.5000).
     */
    public static float round(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }


    /**
     * The pattern is compiled on every call; text with no number, such as "abc", returns "".
     */
    public String matches(String text) {
        String match = "";
        Pattern p = Pattern.compile(numberPattern);

        Matcher m = p.matcher(text);
        if (m.find()) {
            match = m.group();
        }


        return match;
    }

    @Override
    public void onTransFailureResponse(TransactionClient transactionClient, Message message) {
        callback.udpBalanceCallback(4001, null);
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient transactionClient, Message message) {

    }

    @Override
    public void onTransSuccessResponse(TransactionClient transactionClient, Message resp) {
        String balance = "";

        try {
            if (resp.hasHeader("balance")) {
                balance = resp.getHeader("balance").getValue();
                try {
                    // Rejects on substrings anywhere, even inside longer words, so "Invalid user"
                    // or "Note" both clear the balance; only "<" is checked case-sensitively.
                    if (balance.toLowerCase().contains("html") || balance.contains("<") || balance.toLowerCase().contains("not") || balance.toLowerCase().contains("invalid") || balance.toLowerCase().contains("error") || balance.toLowerCase().contains("timeout")) {
                        balance = "";
                    } else {
                        balance = matches(balance);
                        if (!balance.equals("")) {
                            // Example: "12.345678" parses to 12.345678f, rounds to 12.3457 and
                            // becomes "$ 12.3457".
                            float formattedBal = round(Float.parseFloat(balance), 4);
                            balance = "$ " + formattedBal;

                        }
                    }
                } catch (Exception e) {
                    // no usable number, such as one too large for a float
                    balance = "";
                }

            }


        } catch (Exception e) {
        }
        // Every success response reports 4000. The balance is "" when the header is missing,
        // rejected or holds no usable number.
        callback.udpBalanceCallback(4000, balance);


    }

    @Override
    public void onTransTimeout(TransactionClient transactionClient) {
        callback.udpBalanceCallback(4002, null);
    }


    /**
     * Any mode outside protocols falls back to udp for the provider, e.g. "sctp" sends over udp,
     * while transmode still keeps "sctp".
     */
    public void send(String phNo, String domain, String buri, String mode) {

        try {
            transmode = mode;
            String[] transports = new String[]{transmode};
            if (!Arrays.asList(protocols).contains(transmode)) {
                transports = new String[]{"udp"};
            }
            sipProvider.setDefaultTransport(transports[0]);

        } catch (Exception e) {

        }
        // The From identity uses phNo and domain as given, while the request URL below trims phNo
        // and strips all spaces from domain.
        identity = new NameAddress(phNo + "@" + domain);
        SipURL requestUrl = new SipURL(phNo.trim(), domain.trim().replace(" ", ""));
        NameAddress userAddress = new NameAddress(requestUrl);
        String eventType = "BALANCE";
        String contentType = "text/plain";
        String body = "balance";


        Message request = MessageFactory.createMessageRequest(sipProvider, userAddress, identity, eventType, contentType, body);

        // Spaces are removed from the whole burl value, not just its ends.
        Header burlheader = new Header("burl", buri.trim().replace(" ", ""));
        request.addHeader(burlheader, false);

// create and start the transaction
        TransactionClient transaction = new TransactionClient(sipProvider, request, this);
        // The reply or timeout is delivered to this object's on-Trans methods, which each end in
        // one callback.
        transaction.request();

    }

    public void shutdown() {
        sipProvider.halt();
    }
}
