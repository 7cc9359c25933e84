/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. A client transaction (RFC 3261 17.1) over UDP: the request is sent again after 500 ms,
 * then at doubling intervals (at most 4 s apart for non-INVITE); an INVITE stops resending at its
 * first provisional response. Shortened timeout of this stand-in: with no final response after 4 s
 * (an INVITE: with no response at all after 4 s) the transaction gives up and reports
 * onTransTimeout; an INVITE that had a provisional response waits for its final one without limit.
 * A final response other than 2xx to an INVITE is acknowledged here (ACK with the INVITE's branch),
 * as is every retransmission of it; retransmitted 2xx responses to an INVITE reach the listener
 * again, for the call to acknowledge each. A halted provider ends the transaction silently.
 */
package org.zoolu.sip.transaction;

import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

public class TransactionClient {

    private static final long T1 = 500;
    private static final long T2 = 4000;
    private static final long TIMEOUT = 4000;

    private final SipProvider provider;
    private final Message request;
    private final TransactionClientListener listener;
    private final boolean invite;
    private final String key;
    private boolean provisional;
    private boolean done;

    public TransactionClient(SipProvider provider, Message request, TransactionClientListener listener) {
        this.provider = provider;
        this.request = request;
        this.listener = listener;
        invite = request.getMethod().equals("INVITE");
        key = request.getTransactionKey();
    }

    /**
     * Sends the request and returns; the outcome comes to the listener.
     */
    public void request() {
        provider.addHandler(key, this::onResponse);
        Thread thread = new Thread(this::run, "TransactionClient " + key);
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        long end = System.currentTimeMillis() + TIMEOUT;
        long next = 0;
        long interval = T1;
        synchronized (this) {
            try {
                while (!done && !provider.isHalted()) {
                    long now = System.currentTimeMillis();
                    if (invite && provisional) {
                        wait(T2);
                    } else if (now >= end) {
                        break;
                    } else {
                        if (now >= next) {
                            provider.send(request);
                            next = now + interval;
                            interval = invite ? 2 * interval : Math.min(2 * interval, T2);
                        }
                        wait(Math.max(1, Math.min(next, end) - now));
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
            if (done || provider.isHalted()) {
                return;
            }
            done = true;
        }
        provider.removeHandler(key);
        listener.onTransTimeout(this);
    }

    private void onResponse(Message response) {
        int code = response.getStatusLine().getCode();
        synchronized (this) {
            if (invite && code >= 300) {
                provider.send(ack(response));
            }
            if (done && !(invite && code >= 200 && code < 300)) {
                return;
            }
            if (code < 200) {
                provisional = true;
            } else {
                done = true;
            }
            notifyAll();
        }
        if (!invite && code >= 200) {
            provider.removeHandler(key);
        }
        if (code < 200) {
            listener.onTransProvisionalResponse(this, response);
        } else if (code < 300) {
            listener.onTransSuccessResponse(this, response);
        } else {
            listener.onTransFailureResponse(this, response);
        }
    }

    private Message ack(Message response) {
        Message ack = new Message("ACK " + request.getRequestURI() + " SIP/2.0");
        ack.addHeader(request.getHeader("Via"), false);
        ack.addHeader(new Header("Max-Forwards", "70"), false);
        ack.addHeader(request.getHeader("From"), false);
        ack.addHeader(response.getHeader("To"), false);
        ack.addHeader(request.getHeader("Call-ID"), false);
        String cseq = request.getHeader("CSeq").getValue();
        ack.addHeader(new Header("CSeq", cseq.substring(0, cseq.indexOf(' ')) + " ACK"), false);
        return ack;
    }
}
