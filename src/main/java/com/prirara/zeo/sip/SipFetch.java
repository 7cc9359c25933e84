/*
 * Fetches a set of service parameters over SIP and passes them to SipCallBack.udpFetchCallback.
 * send builds a request from the fixed opcode address with event "OPCODE" and an "obver" header,
 * then starts a TransactionClient with this object as listener. A success reply must carry seven
 * named headers. It is unpacked into nine strings and reported with code 3000, with outreg and
 * btype given defaults when absent. A failure response, a reply missing a required header or a
 * timeout reports 3001 or 3002 with all nulls. The constructor opens the provider; shutdown halts
 * it.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.SimpleLoggerImpl;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Utils;

import java.util.Locale;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SipFetch implements TransactionClientListener {

    public SipCallBack callback;
    /**
     * Only written to when SettingsActivity.enableLogger is true.
     */
    public Logger logger = new SimpleLoggerImpl(SipFetch.class);


    public SipProvider sipProvider;
    /**
     * Same From address for every request this class sends.
     */
    public NameAddress opcodeAddress = new NameAddress("opcode@voip.example");


    public SipFetch(SipCallBack sipCallBack) {
        this.callback = sipCallBack;
        try {
            // Changes the JVM-wide default locale, not just this object's.
            Locale.setDefault(new Locale("en", "us"));
        } catch (Exception e) {
        }

        // Port is drawn with bounds 3000 and 3999, separate from the ranges used by the register
        // and call providers.
        sipProvider = new SipProvider(Utils.getIPAddress(true), Utils.getRandomPortNumber(3000, 3999));

    }

    @Override
    public void onTransFailureResponse(TransactionClient transactionClient, Message message) {
        if (SettingsActivity.enableLogger) {
            logger.e("********************************", "-  onTransFailureResponse ");
        }
        // Nine nulls keep the same argument shape as the success callback.
        callback.udpFetchCallback(3001, null, null, null, null, null, null, null, null, null);
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient transactionClient, Message message) {

    }

    @Override
    public void onTransSuccessResponse(TransactionClient transactionClient, Message resp) {
        // The out, bal, si, hd, ft, dp and ptime headers are required: a reply that lacks one is
        // reported as a failure response. Only outreg and btype are treated as optional.
        for (String name : new String[]{"out", "bal", "si", "hd", "ft", "dp", "ptime"}) {
            if (!resp.hasHeader(name)) {
                // Reuses the failure path so callers see 3001 rather than an exception from
                // getHeader on a missing header.
                onTransFailureResponse(transactionClient, resp);
                return;
            }
        }
        String outbound = resp.getHeader("out").getValue();
        String bal = resp.getHeader("bal").getValue();
        String si = resp.getHeader("si").getValue();
        String hd = resp.getHeader("hd").getValue();
        String ft = resp.getHeader("ft").getValue();
        String dp = resp.getHeader("dp").getValue();
        String ptime = resp.getHeader("ptime").getValue();
        // Falls back to the out value when outreg is missing, empty, the text "null" or reading it
        // throws; e.g. an empty outreg header gives the outbound proxy value.
        String outreg;
        try {

            if (resp.hasHeader("outreg")) {
                outreg = resp.getHeader("outreg").getValue();
                if (outreg == null || "null".equals(outreg) || "".equals(outreg)) {
                    outreg = resp.getHeader("out").getValue();
                }
            } else {
                outreg = resp.getHeader("out").getValue();
            }

        } catch (Exception e) {
            // Reading "out" here cannot fail for a missing header because the loop above already
            // checked it.
            outreg = resp.getHeader("out").getValue();
        }

        // Stays "na" when the btype header is missing, empty or the text "null".
        String btype = "na";
        try {

            if (resp.hasHeader("btype")) {
                btype = resp.getHeader("btype").getValue();
                if (btype == null || "null".equals(btype) || "".equals(btype)) {
                    btype = "na";
                }
            }
        } catch (Exception e) {

        }

        if (SettingsActivity.enableLogger) {
            // ptime and btype are not included in this log line.
            logger.e("Fetch ********************************", "-" + outbound + " / " + bal + " / " + si + " / " + hd + "/ " + ft + " / " + dp + " / " + outreg);
        }
        // Argument order is outbound, bal, si, hd, ft, dp, ptime, outreg, btype.
        callback.udpFetchCallback(3000, outbound, bal, si, hd, ft, dp, ptime, outreg, btype);


    }

    @Override
    public void onTransTimeout(TransactionClient transactionClient) {
        // Timeout reports 3002, distinct from 3001 for failure.
        callback.udpFetchCallback(3002, null, null, null, null, null, null, null, null, null);
    }


    /**
     * Takes domain before phNo, the reverse of SipBalance.send; phNo is trimmed and all spaces are
     * removed from domain.
     */
    public void send(String domain, String phNo) {

        SipURL requestUrl = new SipURL(phNo.trim(), domain.trim().replace(" ", ""));
        NameAddress userAddress = new NameAddress(requestUrl);

        String eventType = "OPCODE";
        String contentType = "text/plain";
        String body = "opcode";


        Message request = MessageFactory.createMessageRequest(sipProvider, userAddress, opcodeAddress, eventType, contentType, body);
        // Each fetch request carries the constant obver value "out0".
        Header obverHeader = new Header("obver", "out0");
        request.addHeader(obverHeader, false);
// create and start the transaction
        TransactionClient transaction = new TransactionClient(sipProvider, request, this);
        // The reply or timeout arrives through this object's on-Trans methods.
        transaction.request();

    }

    public void shutdown() {
        sipProvider.halt();
    }
}
