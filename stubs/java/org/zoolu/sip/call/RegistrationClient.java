/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Registers a contact (RFC 3261 10.2): REGISTER with Expires, the same Call-ID and a
 * rising CSeq each time, one 401/407 challenge answered with digest credentials (see Call), the
 * headers "opcode" and "masterbill" once setOpcode gave them. Only the registrations of
 * loopRegister are reported, and only until halt(); unregister() reports nothing.
 */
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.BaseMessageFactory;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class RegistrationClient {

    private final SipProvider provider;
    private final SipURL registrar;
    private final NameAddress target;
    private final NameAddress contact;
    private final String user;
    private final String realm;
    private final String passwd;
    private final RegistrationClientListener listener;
    private final String callId = SipProvider.newToken();
    private final String fromTag = SipProvider.newToken();
    private int cseq;
    private String opcode;
    private String masterBill;
    private volatile boolean looping;
    private Thread loop;

    /**
     * Registers contact for target (the To and From address) at the registrar; user and passwd
     * answer challenges, in the given realm or, when null, the challenge's.
     */
    public RegistrationClient(SipProvider provider, SipURL registrar, NameAddress target, NameAddress contact, String user, String realm, String passwd, RegistrationClientListener listener) {
        this.provider = provider;
        this.registrar = registrar;
        this.target = target;
        this.contact = contact;
        this.user = user;
        this.realm = realm;
        this.passwd = passwd;
        this.listener = listener;
    }

    /**
     * Every later REGISTER carries "opcode: <opcode>" and "masterbill: <masterBill>" (each left
     * out when null).
     */
    public synchronized void setOpcode(String opcode, String masterBill) {
        this.opcode = opcode;
        this.masterBill = masterBill;
    }

    /**
     * Registers now and again every renew seconds, on a thread of its own, until halt().
     */
    public void loopRegister(final int expires, final int renew) {
        looping = true;
        loop = new Thread(new Runnable() {
            @Override
            public void run() {
                while (looping && !provider.isHalted()) {
                    register(request(expires), expires, false);
                    try {
                        Thread.sleep(renew * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "RegistrationClient");
        loop.setDaemon(true);
        loop.start();
    }

    /**
     * Stops the loop; registrations still under way are no longer reported.
     */
    public void halt() {
        looping = false;
        if (loop != null) {
            loop.interrupt();
        }
    }

    /**
     * Sends REGISTER with Expires 0.
     */
    public void unregister() {
        register(request(0), 0, false);
    }

    private synchronized Message request(int expires) {
        Message request = BaseMessageFactory.createRequest(provider, "REGISTER", registrar, target, target, contact, null, null);
        request.setHeader(new Header("From", target + ";tag=" + fromTag));
        request.setHeader(new Header("Call-ID", callId));
        request.setHeader(new Header("CSeq", ++cseq + " REGISTER"));
        request.addHeader(new Header("Expires", String.valueOf(expires)), false);
        if (opcode != null) {
            request.addHeader(new Header("opcode", opcode), false);
        }
        if (masterBill != null) {
            request.addHeader(new Header("masterbill", masterBill), false);
        }
        return request;
    }

    private void register(final Message request, final int expires, final boolean authorized) {
        new TransactionClient(provider, request, new TransactionClientListener() {
            @Override
            public void onTransProvisionalResponse(TransactionClient transactionClient, Message response) {
            }

            @Override
            public void onTransSuccessResponse(TransactionClient transactionClient, Message response) {
                if (expires > 0 && looping) {
                    listener.onRegistrationSuccess(RegistrationClient.this, target, contact, status(response), response);
                }
            }

            @Override
            public void onTransFailureResponse(TransactionClient transactionClient, Message response) {
                int code = response.getStatusLine().getCode();
                if ((code == 401 || code == 407) && !authorized) {
                    Message next = request(expires);
                    next.addHeader(Call.authorization(response, "REGISTER", registrar.toString(), user, realm, passwd), false);
                    register(next, expires, true);
                } else if (expires > 0 && looping) {
                    listener.onRegistrationFailure(RegistrationClient.this, target, contact, status(response));
                }
            }

            @Override
            public void onTransTimeout(TransactionClient transactionClient) {
                if (expires > 0 && looping) {
                    listener.onRegistrationFailure(RegistrationClient.this, target, contact, "Timeout");
                }
            }
        }).request();
    }

    private static String status(Message response) {
        return response.getStatusLine().getCode() + " " + response.getStatusLine().getReason();
    }
}
