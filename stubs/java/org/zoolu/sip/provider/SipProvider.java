/*
 * Stand-in for the SIP stack the dialer was built on; the stand-in does real SIP over UDP on
 * loopback. Every transport name given to setDefaultTransport ("udp", "tcp", "tls", ...) goes over
 * UDP here: one DatagramSocket on the wildcard address, whose port and the via address go into
 * Via and Contact. A request goes to the outbound proxy when one is set, else to its request-URI's
 * host and port (5060 when none is given); a response goes back to where its request came from.
 * Only loopback is ever sent to: a message for any other host (no name is looked up) is dropped,
 * so its transaction times out. A received response goes to its client transaction (Via branch and
 * CSeq method), a received request to its call (Call-ID); a request for no call is answered 481.
 * Handlers run on the provider's receiver thread (a daemon thread).
 */
package org.zoolu.sip.provider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.BaseMessageFactory;
import org.zoolu.sip.message.Message;

public class SipProvider {

    private final String viaAddress;
    private final DatagramSocket socket;
    private SipURL outboundProxy;
    private volatile boolean halted;
    /**
     * Responses by transaction key ("branch METHOD"), requests by Call-ID.
     */
    private final Map<String, Consumer<Message>> handlers = new ConcurrentHashMap<String, Consumer<Message>>();

    /**
     * Binds the port on the wildcard address; when it is taken, any free port (which the headers
     * then name).
     */
    public SipProvider(String viaAddress, int port) {
        this.viaAddress = viaAddress;
        DatagramSocket bound;
        try {
            bound = new DatagramSocket(port);
        } catch (SocketException e) {
            try {
                bound = new DatagramSocket(0);
            } catch (SocketException e2) {
                throw new IllegalStateException(e2);
            }
        }
        socket = bound;
        Thread receiver = new Thread(this::receive, "SipProvider:" + socket.getLocalPort());
        receiver.setDaemon(true);
        receiver.start();
    }

    public void setOutboundProxy(SipURL outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    /**
     * Does nothing: every transport goes over UDP here.
     */
    public void setDefaultTransport(String transport) {
    }

    public SipURL getContactAddress(String user) {
        return new SipURL(user, viaAddress + ":" + socket.getLocalPort());
    }

    /**
     * Closes the socket. Pending transactions end without telling their listeners.
     */
    public void halt() {
        halted = true;
        socket.close();
    }

    public boolean isHalted() {
        return halted;
    }

    /**
     * A Via header value with a fresh branch.
     */
    public String newVia() {
        return "SIP/2.0/UDP " + viaAddress + ":" + socket.getLocalPort() + ";branch=z9hG4bK" + newToken();
    }

    /**
     * A random token for branches, tags and Call-IDs.
     */
    public static String newToken() {
        return Long.toHexString(ThreadLocalRandom.current().nextLong() >>> 1);
    }

    /**
     * Hands the received messages with this key (transaction key or Call-ID) to the handler.
     */
    public void addHandler(String key, Consumer<Message> handler) {
        handlers.put(key, handler);
    }

    public void removeHandler(String key) {
        handlers.remove(key);
    }

    public void send(Message message) {
        InetSocketAddress to = message.remote;
        if (message.isRequest()) {
            SipURL target = outboundProxy != null ? outboundProxy : message.getRequestURI();
            String host = target.getHost();
            to = host.startsWith("127.") || host.equalsIgnoreCase("localhost") ? new InetSocketAddress(host, target.getPort() >= 0 ? target.getPort() : 5060) : null;
        }
        if (halted || to == null || to.getAddress() == null || !to.getAddress().isLoopbackAddress()) {
            return;
        }
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
        }
    }

    private void receive() {
        byte[] buffer = new byte[65535];
        while (!halted) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
                continue;
            }
            try {
                Message message = new Message(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                message.remote = (InetSocketAddress) packet.getSocketAddress();
                if (message.getStatusLine() != null) {
                    Consumer<Message> handler = handlers.get(message.getTransactionKey());
                    if (handler != null) {
                        handler.accept(message);
                    }
                } else if (message.isRequest()) {
                    Consumer<Message> handler = message.hasHeader("Call-ID") ? handlers.get(message.getHeader("Call-ID").getValue()) : null;
                    if (handler != null) {
                        handler.accept(message);
                    } else if (!message.getMethod().equals("ACK")) {
                        send(BaseMessageFactory.createResponse(message, 481, "Call/Transaction Does Not Exist"));
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
