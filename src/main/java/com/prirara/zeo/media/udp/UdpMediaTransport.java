/*
 * Receives datagrams on one socket in its own thread and passes each payload to the audio object's
 * decodeMedia, skipping a 12-byte header in data mode. UdpAudio creates one per socket and calls
 * stopReceiving when it rotates sockets. The loop then ends and closes its socket itself.
 */
package com.prirara.zeo.media.udp;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.ZeoAppContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class UdpMediaTransport extends Thread {

	public DatagramSocket datagramSocket = null;
	public GenericAudio mediaAudio = null;

	public boolean receiving = true;
	public int payloadOffset = 0;
	
	 public String  mparam = DataObject.getDataObjectInstance().getMparam();
	
	public UdpMediaTransport(DatagramSocket datagramSocket,
			 GenericAudio mediaAudio,int countSSRC) {

		this.datagramSocket = datagramSocket;
		 if( mparam.substring(0,mparam.length()-4).equals(ZeoAppContext.NETWORK_MODE_DATA_MPARAM) ){
   		  payloadOffset = 12; // skip the 12-byte RTP header
   	      }else{
   	    	payloadOffset = 0; 
   	      }
		
		
		try {
			// The 10-second timeout lets the loop wake and see stopReceiving even when no packets
			// arrive.
			this.datagramSocket.setSoTimeout(1000 * 10);
			this.mediaAudio = mediaAudio;

			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void run() {
		byte [] receiveData = new byte[4024];
		DatagramPacket datagram = new DatagramPacket(receiveData,
				receiveData.length);
		
		try {
			 
			while (receiving) {
				
				try {
					datagramSocket.receive(datagram);
				} catch (SocketTimeoutException e) {
					// no media for a while (hold, silence): the sender still uses this socket
					System.out.println("Socket Timeout");
					continue;
				}
					
				// A packet that arrives after stopReceiving is dropped instead of decoded.
				if(!receiving)
					break;
				
				byte[] outData = Arrays.copyOfRange(datagram.getData(), payloadOffset,
						datagram.getData().length);
				// For example, a 172-byte datagram in data mode yields 160 bytes of payload.
				mediaAudio.decodeMedia(outData, datagram.getLength()-payloadOffset);
				
			}
			// stopped at a port change: the sender has moved to a new socket
			datagramSocket.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		

	}
	
	public void stopReceiving(){
		this.receiving = false;
	}

}
