/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Hears how a client transaction ends; called on the provider's receiver thread (responses)
 * or on the transaction's own thread (timeout).
 */
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;

public interface TransactionClientListener {

    /**
     * 1xx.
     */
    void onTransProvisionalResponse(TransactionClient transactionClient, Message response);

    /**
     * 2xx.
     */
    void onTransSuccessResponse(TransactionClient transactionClient, Message response);

    /**
     * 3xx to 6xx.
     */
    void onTransFailureResponse(TransactionClient transactionClient, Message response);

    /**
     * No response in time.
     */
    void onTransTimeout(TransactionClient transactionClient);
}
