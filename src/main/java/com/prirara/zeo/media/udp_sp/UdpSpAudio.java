/*
 * Captures microphone audio, encodes it in fixed batches and sends each batch as one UDP datagram
 * to the media peer. A UdpSpMediaTransport thread listens on the same socket and passes incoming
 * audio to decoding. startStream starts recording and playback, then a StreamRecorder, which
 * starts the sender thread. Every omsUdpSPNewPortCount packets the sender switches to a fresh
 * socket and transport, using the port the receiver last learned. stopStream clears running; the
 * sender leaves its loop and calls senderClosed, and closeJNI does its work only once the stop,
 * sender-exit and RTP-open flags are all set.
 */
package com.prirara.zeo.media.udp_sp;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.AudioControl;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.ZeoAppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpSpAudio extends GenericAudio {
    public Thread streamThread = null;
    /**
     * Cleared by stopStream and read by the sender loop on another thread, hence volatile.
     */
    public volatile boolean running = true;
    public boolean senderClosed = false;
    public boolean rtpOpened = false;
    /**
     * Samples per datagram, read 160 at a time, so 1760 means eleven reads and encodes per packet;
     * recomputed from ptimeUdp when the sender starts.
     */
    public int ptimeSamples = 1760;
    /**
     * Reset at every port switch, so it counts packets sent on the current socket only.
     */
    public int sentPackets = 0;
    public boolean stopped = false;


    public UdpSpAudio(Context context, String mediaIpAddress, int mediaPort, int localPort, Codecs.Map codecInfo) {
        super(context, mediaIpAddress, mediaPort, localPort, codecInfo);
    }

    /**
     * Calls RtpPlayer.c only when stop, sender exit and RTP open are all true. Clearing stopped
     * inside this synchronized method turns a second call into a no-op. Exceptions from the call
     * are dropped.
     */
    private synchronized void closeJNI() {
        if (senderClosed && rtpOpened && stopped) {
            stopped = false;
            try {
                RtpPlayer.c(handle);
            } catch (Exception e) {
            }
        }
    }

    public void senderClosed() {
        senderClosed = true;
        closeJNI();
    }

    @Override
    public void startStream() {
        // Audio mode is set before recording starts; stopStream restores it after stopping and
        // releasing the record and track objects.
        audioControl.setAudioMode();
        audioRecord.startRecording();
        audioTrack.play();
        (streamThread = new Thread(new StreamRecorder())).start();
    }

    @Override
    public void stopStream() {
        // stopped is set before running is cleared, so the sender finds it set when it leaves its
        // loop and calls senderClosed.
        stopped = true;
        running = false;
        try {
            audioTrack.stop();
            audioRecord.stop();
            audioRecord.release();
            audioTrack.release();
            audioControl.restoreAudioState();
        } catch (Exception e) {
        }
    }

    class StreamRecorder implements Runnable {

        @Override
        public void run() {
            // Reset for each run so that closeJNI cannot act until this run's sender has opened
            // and then closed.
            senderClosed = false;
            rtpOpened = false;
            String netMode = AudioControl.checkNetworkStatus(context);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // RTP sender starts here
                    byte[] stunMsg = null;
                    DatagramSocket mediaSocket = null;
                    // Transport for SP ports Thread oncreate .
                    UdpSpMediaTransport transport = null;

                    try {

                        // With a comma, ptimeUdp holds a Wi-Fi value and then a non-Wi-Fi value,
                        // each multiplied by 160 samples: for "20,40" the result is 3200 on Wi-Fi
                        // and 6400 otherwise.
                        if (ptimeUdp.contains(",")) {
                            if ((DataObject.getDataObjectInstance().getPtime() != null))
                                ptimeSamples = Integer.parseInt(ptimeUdp.split(",")[0]) * 160;
                            if (!netMode.equals(ZeoAppContext.CONNECTED_TO_WIFI))
                                ptimeSamples = Integer.parseInt(ptimeUdp.split(",")[1]) * 160;
                            else
                                ptimeSamples = Integer.parseInt(ptimeUdp.split(",")[0]) * 160;
                        } else {
                            // Without a comma the single value applies off Wi-Fi, while Wi-Fi uses
                            // 1760 samples.
                            if ((DataObject.getDataObjectInstance().getPtime() != null))
                                ptimeSamples = Integer.parseInt(ptimeUdp) * 160;
                            if (!netMode.equals(ZeoAppContext.CONNECTED_TO_WIFI))
                                ptimeSamples = Integer.parseInt(ptimeUdp) * 160;
                            else
                                ptimeSamples = 1760;
                        }
                        stunMsg = Helper.getStun();
                        mediaSocket = new DatagramSocket();
                        // The first transport receives on the sending socket, so packets sent back
                        // to this socket's source port reach decodeMedia.
                        transport = new UdpSpMediaTransport(mediaSocket, genericAudio, 0);
                        transport.setPeerAddress(mediaInetAddress);
                        transport.start();

                        // When isStun is set, the STUN message goes out three times, 100 ms apart,
                        // before any audio.
                        if (isStun) {
                            DatagramPacket stunPacket = new DatagramPacket(stunMsg, stunMsg.length, mediaInetAddress, mediaPort);
                            mediaSocket.send(stunPacket);
                            Thread.sleep(100);
                            mediaSocket.send(stunPacket);
                            Thread.sleep(100);
                            mediaSocket.send(stunPacket);
                        }
                    } catch (Exception ex) {
                        // Setup failures are only printed; the send loop still starts.
                        ex.printStackTrace();
                    }


                    int seqnum = 0;
                    int spportcount = 0;
                    // A zero value would make the read loop below do nothing, so it falls back to
                    // 1760.
                    if (ptimeSamples == 0)
                        ptimeSamples = 1760;
                    rtpOpened = true;
                    while (running) {
                        if (!UdpAudio.micOn) continue;
                        // With a threshold of 50 the counter reaches 50 after 50 packets, and the
                        // switch runs before the 51st. A SocketException also resets the counter,
                        // so the retry waits another full round.
                        if (spportcount == omsUdpSPNewPortCount) {
                            // Change RTP packet sender port

                            if (UdpSpMediaTransport.dynPort > 0) {
                                // dynPort is static and is written by the receiving thread from
                                // trailing packet bytes; while it is 0 the current port is kept.
                                mediaPort = UdpSpMediaTransport.dynPort;
                            }

                            try {
                                // Sender for SP transfer start..
                                mediaSocket = new DatagramSocket();
                                //Transport for SP Ports Start Thread onStart .

                                if (transport != null) transport.stopReceiving();

                                // The old transport stops only after its next receive or its
                                // 10-second timeout, and then it closes the old socket itself, so
                                // the sender does not close it here.
                                transport = new UdpSpMediaTransport(mediaSocket, genericAudio, seqnum);
                                transport.setPeerAddress(mediaInetAddress);

                                transport.start();
                                sentPackets = 0;
                                spportcount = 0;
                            } catch (SocketException e) {
                                e.printStackTrace();
                                spportcount = 0;
                            }
                        }

                        spportcount++;
                        byte[] rtpData = new byte[4048];
                        short[] pcm = new short[4048];
                        int r;
                        int payloadLen;
                        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(1000);
                        // Each pass reads up to 160 samples and appends only the number of encoded
                        // bytes that encodeMedia returns.
                        for (r = 0; r < ptimeSamples; r += 160) {
                            int bytes_read = audioRecord.read(pcm, 0, 160);
                            int res = encodeMedia(pcm, rtpData, bytes_read);
                            arrayOutputStream.write(rtpData, 0, res);
                        }

                        rtpData = arrayOutputStream.toByteArray();
                        payloadLen = rtpData.length;
                        try {
                            arrayOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        DatagramPacket rtpPkt = new DatagramPacket(rtpData, payloadLen, mediaInetAddress, mediaPort);
                        try {
                            // An empty batch is not sent, but seqnum and sentPackets still
                            // advance.
                            if (payloadLen > 0) mediaSocket.send(rtpPkt);
                            ++seqnum;
                            ++sentPackets;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Closes only the current socket; earlier sockets are closed by their own
                    // transports.
                    if (mediaSocket != null)
                        mediaSocket.close();
                    senderClosed();

                }
            }).start();


        }
    }
}
