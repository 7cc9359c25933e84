/*
 * Receives UDP media on a socket it shares with the sender and ignores datagrams from any host
 * other than the set peer. It strips an optional 12-byte header and any trailing port bytes, then
 * passes the rest to GenericAudio.decodeMedia. Trailing bytes update the static dynPort, which
 * UdpSpAudio reads when it switches sockets. stopReceiving ends the loop, after which run closes
 * the socket.
 */
package com.prirara.zeo.media.udp_sp;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.ZeoAppContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class UdpSpMediaTransport extends Thread {
    public DatagramSocket datagramSocket;
    public boolean receiving = true;
    public int headerOffset;
    public GenericAudio audio;
    /**
     * Static, so it is shared by all instances and survives port switches; 0 until a packet
     * carries trailing bytes.
     */
    public static int dynPort;
    public String mparam = DataObject.getDataObjectInstance().getMparam();
    private volatile InetAddress peerAddress;


    public UdpSpMediaTransport(DatagramSocket datagramSocket, GenericAudio audio, int spSeqNum){
        this.datagramSocket = datagramSocket;

        // mparam must be non-null and at least four characters long or this throws; its last four
        // characters are left out of the comparison.
        if(mparam.substring(0, (mparam.length()-4))
                .equals(ZeoAppContext.NETWORK_MODE_DATA_MPARAM)){
            headerOffset = 12;
        }else headerOffset = 0;


        try {
            // The timeout lets the loop recheck receiving at least every 10 seconds while no media
            // arrives.
            this.datagramSocket.setSoTimeout(10000); // timeout-millisecond
            this.audio = audio;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        byte[] buffer = new byte[4024];
        DatagramPacket in = new DatagramPacket(buffer, buffer.length);

        try {
            while (receiving) {
                try {
                    datagramSocket.receive(in);
                } catch (SocketTimeoutException e) {
                    // no media for a while (hold, silence): the sender still uses this socket
                    System.out.println("Socket Timeout");
                    continue;
                }
                if (!receiving) break;

                // While no peer is set, datagrams from any source are accepted.
                InetAddress expected = peerAddress;
                if (expected != null && !expected.equals(in.getAddress())) {
                    continue;
                }

                // Trailing bytes beyond a multiple of 10 carry the new port
                int elen = in.getLength() % 10;
                // For a 162-byte datagram elen is 2: bytes 160 and 161 become dynPort and, with
                // headerOffset 12, 148 payload bytes remain.
                if (elen != 0) {
                    dynPort = getInt(in.getData(), in.getLength() - elen);
                }
                int payloadLen = in.getLength() - elen - headerOffset;
                if (payloadLen < 0) {
                    continue;
                }
                audio.decodeMedia(
                        Arrays.copyOfRange(in.getData(), headerOffset, in.getData().length - elen), payloadLen);

            }
            // stopped at a port change: the sender has moved to a new socket
            datagramSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads two bytes as an unsigned big-endian value: 0x13 and 0x88 give 5000.
     */
    public static int getInt(byte[] bytes, int i) {

        return (bytes[i] << 8) & 0xff00 | (bytes[i + 1]) & 0x00ff;

    }

    public void stopReceiving() {
        this.receiving = false;
    }

    void setPeerAddress(InetAddress peerAddress) {
        this.peerAddress = peerAddress;
    }
}
