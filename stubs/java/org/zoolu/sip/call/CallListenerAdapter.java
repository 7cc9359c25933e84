/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. What a call reports, each doing nothing until overridden; called on the provider's
 * receiver thread or on a transaction's thread.
 */
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;

public class CallListenerAdapter {

    /**
     * 183 Session Progress; its SDP, if any, is the call's remote descriptor.
     */
    public void onCallProgress(Call call, Message response) {
    }

    /**
     * 180 Ringing.
     */
    public void onCallRinging(Call call, Message response) {
    }

    /**
     * 2xx to the INVITE, already acknowledged; sdp is the remote descriptor.
     */
    public void onCallAccepted(Call call, String sdp, Message response) {
    }

    /**
     * 3xx to 6xx to the INVITE, with its reason phrase; a timeout counts as 408 Request Timeout.
     */
    public void onCallRefused(Call call, String reason, Message response) {
    }

    /**
     * The remote party hung up (its BYE, already answered 200 OK).
     */
    public void onCallBye(Call call, Message bye) {
    }

    /**
     * Our BYE was answered (response null when it timed out).
     */
    public void onCallClosed(Call call, Message response) {
    }

    /**
     * A CANCEL of an incoming call; this stand-in takes no incoming calls, so it never comes.
     */
    public void onCallCancel(Call call, Message cancel) {
    }
}
