/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. The watcher of incoming calls; this stand-in places outgoing calls only, so nothing
 * here waits for calls: the type is there for CallWatcherListener.
 */
package org.zoolu.sip.call;

public class CallWatcher {
}
