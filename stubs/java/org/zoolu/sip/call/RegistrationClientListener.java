/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Hears how each registration ends.
 */
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

public interface RegistrationClientListener {

    /**
     * result is the status, "200 OK"; response the whole 2xx message.
     */
    void onRegistrationSuccess(RegistrationClient client, NameAddress target, NameAddress contact, String result, Message response);

    /**
     * result is the final status, such as "403 Forbidden", or "Timeout".
     */
    void onRegistrationFailure(RegistrationClient client, NameAddress target, NameAddress contact, String result);
}
