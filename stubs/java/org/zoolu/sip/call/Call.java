/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. An outgoing call (RFC 3261): call() sends the INVITE, answers one 401/407 challenge
 * with digest credentials (RFC 2617, MD5, no qop) and acknowledges the answer; a 2xx is
 * acknowledged with a new ACK transaction to the answer's Contact, every other final response by
 * the INVITE's transaction. hangup() sends CANCEL before the answer (held back until the first
 * provisional response) and BYE after it; a BYE from the remote party is answered 200 OK. After a
 * hangup before the answer nothing but the final response is reported, and a 2xx that still comes
 * is acknowledged and ended with BYE. This stand-in takes no incoming calls.
 */
package org.zoolu.sip.call;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.BaseMessageFactory;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class Call {

    private static final int IDLE = 0;
    private static final int OUTGOING = 1;
    private static final int ACTIVE = 2;
    private static final int CLOSED = 3;

    private final SipProvider provider;
    private final CallListenerAdapter listener;
    /**
     * Digest credentials; with no user a challenge ends the call.
     */
    private final String user;
    private final String realm;
    private final String passwd;
    private volatile int state = IDLE;
    private volatile String callId;
    private volatile String localSdp;
    private volatile String remoteSdp;
    /**
     * The latest INVITE sent, the 2xx that answered it and our ACK to that.
     */
    private Message invite;
    private Message answer;
    private Message ack;
    private int cseq;
    private boolean authorized;
    private boolean provisional;
    private boolean canceled;

    Call(SipProvider provider, String user, String realm, String passwd, CallListenerAdapter listener) {
        this.provider = provider;
        this.user = user;
        this.realm = realm;
        this.passwd = passwd;
        this.listener = listener;
    }

    /**
     * Sends the INVITE; its body is our descriptor.
     */
    public void call(Message invite) {
        callId = invite.getHeader("Call-ID").getValue();
        localSdp = invite.getBody();
        state = OUTGOING;
        provider.addHandler(callId, this::onRequest);
        sendInvite(invite);
    }

    /**
     * CANCEL before the answer, BYE after it; nothing once the call has ended.
     */
    public void hangup() {
        boolean cancel;
        boolean bye;
        synchronized (this) {
            cancel = state == OUTGOING && provisional;
            bye = state == ACTIVE;
            if (state == OUTGOING) {
                canceled = true;
            }
            if (state == OUTGOING || bye) {
                state = CLOSED;
            }
        }
        if (cancel) {
            sendCancel();
        }
        if (bye) {
            sendBye();
        }
    }

    /**
     * Keeps the descriptor as our local one. (It would also answer an incoming call, but this
     * stand-in has none.)
     */
    public void accept(String sdp) {
        localSdp = sdp;
    }

    /**
     * Would turn down an incoming call; this stand-in has none, so it does nothing.
     */
    public void refuse() {
    }

    public boolean isActive() {
        return state == ACTIVE;
    }

    /**
     * Always false: this stand-in takes no incoming calls.
     */
    public boolean isIncoming() {
        return false;
    }

    /**
     * From call() until the final response or hangup().
     */
    public boolean isOutgoing() {
        return state == OUTGOING;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * The SDP of the latest 183 or 2xx that had one; null until then.
     */
    public String getRemoteSessionDescriptor() {
        return remoteSdp;
    }

    public String getLocalSessionDescriptor() {
        return localSdp;
    }

    private synchronized void sendInvite(Message invite) {
        this.invite = invite;
        String value = invite.getHeader("CSeq").getValue();
        cseq = Integer.parseInt(value.substring(0, value.indexOf(' ')).trim());
        provisional = false;
        start(invite);
    }

    /**
     * Runs the request as a client transaction whose responses come back to this call.
     */
    void start(Message request) {
        new TransactionClient(provider, request, new Transaction(request.getMethod())).request();
    }

    /**
     * A new request in the dialog set up by the answer, with the next CSeq.
     */
    synchronized Message newRequest(String method) {
        return request(method, ++cseq);
    }

    private Message request(String method, int number) {
        SipURL target = answer.hasHeader("Contact") ? new NameAddress(answer.getHeader("Contact").getValue()).getAddress() : invite.getRequestURI();
        Message request = new Message(method + " " + target + " SIP/2.0");
        request.addHeader(new Header("Via", provider.newVia()), false);
        request.addHeader(new Header("Max-Forwards", "70"), false);
        request.addHeader(invite.getHeader("From"), false);
        request.addHeader(answer.getHeader("To"), false);
        request.addHeader(invite.getHeader("Call-ID"), false);
        request.addHeader(new Header("CSeq", number + " " + method), false);
        return request;
    }

    private void sendCancel() {
        Message cancel;
        synchronized (this) {
            cancel = new Message("CANCEL " + invite.getRequestURI() + " SIP/2.0");
            cancel.addHeader(invite.getHeader("Via"), false);
            cancel.addHeader(new Header("Max-Forwards", "70"), false);
            cancel.addHeader(invite.getHeader("From"), false);
            cancel.addHeader(invite.getHeader("To"), false);
            cancel.addHeader(invite.getHeader("Call-ID"), false);
            cancel.addHeader(new Header("CSeq", cseq + " CANCEL"), false);
        }
        start(cancel);
    }

    private void sendBye() {
        provider.removeHandler(callId);
        start(newRequest("BYE"));
    }

    /**
     * A null response is a timeout, taken as 408 Request Timeout.
     */
    private void onInviteResponse(Message response) {
        if (response == null) {
            response = BaseMessageFactory.createResponse(invite, 408, "Request Timeout");
        }
        int code = response.getStatusLine().getCode();
        if (code < 200) {
            boolean cancel;
            boolean hungUp;
            synchronized (this) {
                hungUp = canceled;
                cancel = canceled && !provisional;
                provisional = true;
                if (!response.getBody().isEmpty()) {
                    remoteSdp = response.getBody();
                }
            }
            if (cancel) {
                sendCancel();
            }
            if (hungUp) {
                return;
            }
            if (code == 180) {
                listener.onCallRinging(this, response);
            } else if (code == 183) {
                listener.onCallProgress(this, response);
            }
        } else if (code < 300) {
            boolean accepted;
            boolean bye;
            synchronized (this) {
                boolean first = answer == null;
                if (first) {
                    answer = response;
                    if (!response.getBody().isEmpty()) {
                        remoteSdp = response.getBody();
                    }
                    ack = request("ACK", cseq);
                }
                provider.send(ack);
                accepted = first && state == OUTGOING;
                bye = first && canceled;
                if (accepted) {
                    state = ACTIVE;
                }
            }
            if (bye) {
                sendBye();
            }
            if (accepted) {
                listener.onCallAccepted(this, remoteSdp, response);
            }
        } else {
            boolean retry;
            synchronized (this) {
                retry = (code == 401 || code == 407) && !authorized && user != null && !canceled;
                authorized = true;
                if (!retry) {
                    state = CLOSED;
                }
            }
            if (retry) {
                Message next = new Message(invite.toString());
                next.setHeader(new Header("Via", provider.newVia()));
                next.setHeader(new Header("CSeq", (cseq + 1) + " INVITE"));
                next.setHeader(authorization(response, "INVITE", invite.getRequestURI().toString(), user, realm, passwd));
                sendInvite(next);
                return;
            }
            provider.removeHandler(callId);
            listener.onCallRefused(this, response.getStatusLine().getReason(), response);
        }
    }

    /**
     * A request from the remote party in this call: BYE is answered 200 OK, others 501.
     */
    private void onRequest(Message request) {
        String method = request.getMethod();
        if (method.equals("ACK")) {
            return;
        }
        boolean bye = method.equals("BYE");
        provider.send(BaseMessageFactory.createResponse(request, bye ? 200 : 501, bye ? "OK" : "Not Implemented"));
        if (bye) {
            state = CLOSED;
            provider.removeHandler(callId);
            listener.onCallBye(this, request);
        }
    }

    /**
     * Hands the responses of one of the call's transactions back to the call; a null response
     * is a timeout.
     */
    private class Transaction implements TransactionClientListener {

        private final String method;

        Transaction(String method) {
            this.method = method;
        }

        private void onResponse(Message response) {
            if (method.equals("INVITE")) {
                onInviteResponse(response);
            } else if (method.equals("BYE") && (response == null || response.getStatusLine().getCode() >= 200)) {
                listener.onCallClosed(Call.this, response);
            }
        }

        @Override
        public void onTransProvisionalResponse(TransactionClient transactionClient, Message response) {
            onResponse(response);
        }

        @Override
        public void onTransSuccessResponse(TransactionClient transactionClient, Message response) {
            onResponse(response);
        }

        @Override
        public void onTransFailureResponse(TransactionClient transactionClient, Message response) {
            onResponse(response);
        }

        @Override
        public void onTransTimeout(TransactionClient transactionClient) {
            onResponse(null);
        }
    }

    /**
     * The Authorization (for 401) or Proxy-Authorization (for 407) header answering the
     * challenge: response = MD5(MD5(user:realm:passwd):nonce:MD5(method:uri)), lowercase hex.
     * With no realm given, the challenge's realm is used.
     */
    static Header authorization(Message challenge, String method, String uri, String user, String realm, String passwd) {
        boolean proxy = challenge.getStatusLine().getCode() == 407;
        String value = challenge.getHeader(proxy ? "Proxy-Authenticate" : "WWW-Authenticate").getValue();
        String nonce = parameter(value, "nonce");
        if (realm == null) {
            realm = parameter(value, "realm");
        }
        String response = md5(md5(user + ":" + realm + ":" + passwd) + ":" + nonce + ":" + md5(method + ":" + uri));
        return new Header(proxy ? "Proxy-Authorization" : "Authorization", "Digest username=\"" + user + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5");
    }

    private static String parameter(String challenge, String name) {
        Matcher matcher = Pattern.compile("\\b" + name + "\\s*=\\s*\"?([^\",]*)").matcher(challenge);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
