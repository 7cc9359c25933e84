/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Hears of incoming calls (none come in this stand-in).
 */
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

public interface CallWatcherListener {

    void onNewIncomingCall(CallWatcher watcher, ExtendedCall call, NameAddress callee, NameAddress caller, String sdp, Message invite);
}
