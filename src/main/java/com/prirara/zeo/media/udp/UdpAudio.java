/*
 * Runs a two-way voice stream over UDP. startStream sets the audio mode, starts the recorder and
 * player, and starts a thread that only launches a sender thread. The sender picks a frame size,
 * opens a DatagramSocket with a UdpMediaTransport receiver on it, and may send a STUN request
 * three times. It then loops while running is true, encoding microphone audio and sending one
 * datagram per frame. After stopStream, the exiting sender calls senderClosed so the native handle
 * is released once. The RTP packet state is static and shared by all instances.
 */
package com.prirara.zeo.media.udp;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.AudioControl;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.RtpPacket;
import com.prirara.zeo.media.Stun;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.ZeoAppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

public class UdpAudio extends GenericAudio {

	public Thread streamThread = null;

	public volatile boolean running = true;
	public boolean senderDone = false;
	public boolean streamReady = false;
	public int frameSize = 1760;
	
	public static int rtpSequenceNumber = 5678;
	public static volatile boolean micOn = true;
	public static long rtpTimestamp = System.currentTimeMillis();
	public static byte[] rtpBuffer = new byte[2048];
	public static RtpPacket rtpPacket = new RtpPacket(rtpBuffer, rtpBuffer.length);
	
	public int packetCount = 0;
	public boolean stopped = false;
	
    public UdpAudio(Context context, String mediaIP, int mediaPort,
			 int sock, Codecs.Map initialCodec) {
		super(context, mediaIP, mediaPort, sock, initialCodec);
	}
	
	/**
	 * Acts only when the sender has finished, the loop had started and stopStream was called.
	 * Clearing stopped turns any later call into a no-op. Errors from the native release are
	 * ignored.
	 */
	private synchronized void closeJNI() {
		if (senderDone && streamReady && stopped) {
			stopped = false;
			try {
				RtpPlayer.c(handle);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fills the shared RTP packet and returns a copy of only its used bytes. Each call raises the
	 * sequence number by one and the timestamp by the payload length, so a 110-byte payload moves
	 * the timestamp from T to T+110.
	 */
	public static byte[] getRTP(byte [] pack) { 
		rtpPacket.setPayloadType(18); // 18 = G.729
		rtpPacket.setPayload(pack, pack.length);
		rtpPacket.setTimestamp(rtpTimestamp);
		rtpPacket.setSequenceNumber(rtpSequenceNumber++);
		rtpTimestamp += pack.length; // one G.711 byte a sample
		return Arrays.copyOf( rtpPacket.getPacket(), rtpPacket.getLength());
	}
	
	public void senderClosed() {
		senderDone = true;
		closeJNI();
	}
	
	@Override
	public void startStream(){
		
		// Recording has to be running before the sender thread starts calling audioRecord.read.
		audioControl.setAudioMode();
		audioRecord.startRecording();
		audioTrack.play();
		
		streamThread = new Thread(new StreamRecorder());
		streamThread.start();
		
	}
	
	@Override
	public void stopStream(){
		
		// stopped is set before running is cleared. So when the sender sees running false and
		// calls senderClosed, closeJNI already finds stopped true.
		stopped=true;
		running = false;
		
		try {
			audioTrack.stop();
			audioRecord.stop();
			audioRecord.release();
			audioTrack.release();
			audioControl.restoreAudioState();
		} catch (Exception ex) {
		}
		
	}
	
	 class StreamRecorder implements Runnable{
		@Override
		public void run() {
			senderDone = false;
			streamReady = false;
			
			Thread socketSender = new Thread(new Runnable() {

				public void run() {
					DatagramPacket dgp;
					DatagramSocket ds = null;
					UdpMediaTransport datagramAudio = null;
					try {
						
						// With a comma, the first number is used on Wi-Fi and the second on other
						// networks, each times 160. For example, "20,40" off Wi-Fi gives 6400.
						// Without a comma, other networks use the value times 160 and Wi-Fi uses
						// 1760.
						if(ptimeUdp.contains(",")){

							if(DataObject.getDataObjectInstance().getPtime() != null){
									frameSize= Integer.parseInt(
									ptimeUdp.split(",")[0]) * 160;
								}
							if(!AudioControl.checkNetworkStatus(context).equals(ZeoAppContext.CONNECTED_TO_WIFI)){
								frameSize = Integer.parseInt(
										ptimeUdp.split(",")[1]) * 160;
							}else{
								frameSize = Integer.parseInt(
										ptimeUdp.split(",")[0]) * 160;
							}
							
							
						}else{

							if(DataObject.getDataObjectInstance().getPtime() != null){
								frameSize= Integer.parseInt(
									 ptimeUdp) * 160;
								}
							
								if(!AudioControl.checkNetworkStatus(context).equals(ZeoAppContext.CONNECTED_TO_WIFI)){
									frameSize = Integer.parseInt(
											ptimeUdp) * 160;
								}else{
									frameSize = 1760;
								}
						}
					
						byte[] stunReq = Helper.getStun();
						
						ds = new DatagramSocket();
						datagramAudio = new UdpMediaTransport(
								ds, genericAudio,0);
						
						datagramAudio.start();
						
						if(isStun){
							dgp = new DatagramPacket(stunReq, stunReq.length,
									mediaInetAddress, mediaPort);
							ds.send(dgp);
							Thread.sleep(100);
							ds.send(dgp);
							Thread.sleep(100);
							ds.send(dgp);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					// A parse error is only printed, which leaves the earlier frameSize in place.
					// Zero falls back to 1760.
					if(frameSize==0)
						frameSize=1760;
					

					// Network status is read once here, so switching networks during the call does
					// not change which branch builds the packets.
					String networkCheck = AudioControl.checkNetworkStatus(context);
					int countSSRC=0;
					streamReady = true;
					while (running) {
						short[] buffer = new short[4048];
						byte[] tempOut = new byte[4048];
						int read;
						int code = 0;

						ByteArrayOutputStream bstream = new ByteArrayOutputStream(
								1000);

						if (micOn) {
							// Reads frameSize/160 chunks of 160 samples and appends each encoded
							// chunk, so 1760 means 11 reads.
							for(int i = 0 ; i<frameSize; i+=160){
								read = audioRecord.read(buffer, 0, 160);
								code  = encodeMedia(buffer, tempOut, read);
								bstream.write(tempOut, 0, code);
							}
								byte[] byteArray = bstream.toByteArray();
								int len = byteArray.length;
								try {
									bstream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
						        
								DatagramPacket packet = null;
								 
								// The mode is mparam without its last four characters. Both
								// data-mode branches send the frame as RTP, and only the Wi-Fi one
								// also rotates the socket.
								if( mparam.substring(0,mparam.length()-4).equals(ZeoAppContext.NETWORK_MODE_DATA_MPARAM) 
										&& !networkCheck.equals(ZeoAppContext.CONNECTED_TO_WIFI)){
							        	 byte[] rtpBytes = getRTP(Arrays.copyOfRange(byteArray, 0, len));
							        	  packet = new DatagramPacket(rtpBytes,
							                      rtpBytes.length, mediaInetAddress, mediaPort);
							         }else if(mparam.substring(0,mparam.length()-4).equals(ZeoAppContext.NETWORK_MODE_DATA_MPARAM) 
							        		&& networkCheck.equals(ZeoAppContext.CONNECTED_TO_WIFI)){
							        	 byte[] rtpBytes = getRTP(Arrays.copyOfRange(byteArray, 0, len));
							        	 packet = new DatagramPacket(rtpBytes,
							    						rtpBytes.length, mediaInetAddress, mediaPort);
							        	 // after omsUdpNewPortCount packets, move to a new local socket and receiver
							        	 if(packetCount==omsUdpNewPortCount){
							        		 
											// The old socket is not closed here. Its receiver
											// closes it after noticing stopReceiving, which can
											// take up to its 10-second timeout.
											try {
												ds = new DatagramSocket();
												
												if(datagramAudio !=null) datagramAudio.stopReceiving();
												datagramAudio = new UdpMediaTransport(
														ds, genericAudio,countSSRC);
												datagramAudio.start();
												packetCount = 0;
											} catch (SocketException e) {
												e.printStackTrace();
											}
							        	 }
							         }else
								 	if(mparam.substring(0,mparam.length()-4).equals(ZeoAppContext.NETWORK_MODE_WIFI_STUN_MPARAM)){
								 		// The frame is cut to a multiple of 20 bytes before
								 		// wrapping, so 110 becomes 100. len then becomes the
								 		// wrapped size.
								 		byte [] pack = Stun.getStun(Arrays.copyOf(byteArray, len-len%20));
							        	len = pack.length;
							        	if(packetCount==omsUdpNewPortCount){
							        		 
											try {
												ds = new DatagramSocket();
												
												 if(datagramAudio !=null) 
														datagramAudio.stopReceiving();
												datagramAudio = new UdpMediaTransport(
														ds, genericAudio,countSSRC);
												datagramAudio.start();
												packetCount = 0;
											} catch (SocketException e) {
												e.printStackTrace();
											}
							        	 }
							        	 packet = new DatagramPacket(pack, pack.length,
							                      mediaInetAddress, mediaPort);
								 	}else{
								 		if(packetCount==omsUdpNewPortCount){
							        		 
											try {
												ds = new DatagramSocket();
												
												 if(datagramAudio !=null) datagramAudio.stopReceiving();
												datagramAudio = new UdpMediaTransport(
														ds, genericAudio,countSSRC);
												datagramAudio.start();
												packetCount = 0;
											} catch (SocketException e) {
												e.printStackTrace();
											}
							        	 }
							        	
							        // Other modes send the encoded bytes with no header.
							        packet = new DatagramPacket(byteArray,
									     len, mediaInetAddress, mediaPort);
								 }
						        try {
						        	// Empty frames are not sent, but both counters still advance.
						        	// packetCount drives the rotation checks above.
						        	if(len>0)
						        		ds.send(packet);
						        	countSSRC++;
									packetCount++;
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						}

					// Only the current socket is closed here. Sockets left by earlier rotations
					// are closed by their receivers.
					if (ds != null)
						ds.close();
					senderClosed();
				}

			});
			socketSender.start();

			
	}
     
	}
	
	
}
