/*
 * Streams call audio over TLS: startStream starts the audio devices and a sender thread, which
 * connects, starts a receiver thread on the same socket, then loops encoding microphone reads into
 * length-framed writes while running holds. stopStream sets stopped, clears running and releases
 * the devices. The sender then leaves its loop, closes its socket and calls senderClosed, which
 * closes the native handle because stopped is already set. After every omstcpNewPortCount packets
 * the sender moves to a new connection omsTcpSockInc ports higher.
 */
package com.prirara.zeo.media.tcp;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.udp.UdpAudio;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Media over TLS: each packet goes on the stream behind its 2-byte big-endian length, and
 * arrives framed the same way.
 */
public class SSlAudio extends GenericAudio {

	/**
	 * The sender thread started by startStream; it owns the socket and whichever receiver is
	 * current.
	 */
	public Thread streamThread = null;

	/**
	 * Read by the sender loop on its own thread, hence volatile; stopStream clears it.
	 */
	public volatile boolean running = true;
	/**
	 * closeJNI needs both senderDone and stopped set before it closes the native handle, and it
	 * clears stopped so a second call does nothing.
	 */
	public boolean senderDone = false;
	public boolean stopped = false;
	/**
	 * Samples per packet, set by the sender to ptimeTcp * 160 and read in 160-sample chunks:
	 * ptimeTcp 2 gives 320, two reads per packet; ptimeTcp 0 falls back to 1600.
	 */
	public int frameSize = 1600;
	/**
	 * Packets sent since the last port move; compared with omstcpNewPortCount and reset on each
	 * move attempt.
	 */
	public int packetCount = 0;

	public SSlAudio(Context context, String mediaIP, int mediaPort,
			int localPort, Codecs.Map codecMap) {
		super(context, mediaIP, mediaPort, localPort, codecMap);
	}

	/**
	 * Synchronized so the test and the reset of stopped happen together; errors from the native
	 * close are swallowed.
	 */
	private synchronized void closeJNI() {
		if (senderDone && stopped) {
			stopped = false;
			try {
				RtpPlayer.c(handle);
			} catch (Exception e) {
			}
		}
	}

	public void senderClosed() {
		senderDone = true;
		closeJNI();
	}

	/**
	 * Connects and finishes the handshake, so a server that is not there or not trusted fails
	 * here.
	 */
	private Socket connect(int port) throws IOException {
		SSLSocket socket = (SSLSocket) new TLSSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault())
				.createSocket(mediaInetAddress, port);
		// On a failed handshake the socket is closed before the error is rethrown, so no half-open
		// socket is left.
		try {
			socket.startHandshake();
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	/**
	 * Lengths must stay below 65536, since writeShort keeps only 16 bits and the reader takes the
	 * prefix as an unsigned short.
	 */
	private static void writeFrame(DataOutputStream out, byte[] data, int offset, int len) throws IOException {
		out.writeShort(len);
		out.write(data, offset, len);
	}

	@Override
	public void startStream() {

		// The devices start before the sender thread, which reads from audioRecord at once.
		audioControl.setAudioMode();
		audioRecord.startRecording();
		audioTrack.play();

		streamThread = new Thread(new StreamRecorder());
		streamThread.start();
	}

	@Override
	public void stopStream() {

		// stopped is set before running is cleared, so when the sender sees running false and
		// calls senderClosed, the native handle gets closed.
		stopped = true;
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

	class StreamReceiver extends Thread {

		public Socket socket;
		public boolean receiving = true;

		public StreamReceiver(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (receiving) {
					// readFully blocks until the whole frame has arrived.
					byte[] media = new byte[in.readUnsignedShort()];
					in.readFully(media);
					// A frame that completes after stopReceiving, as during a port move, is
					// dropped rather than played.
					if (!receiving)
						break;
					decodeMedia(media, media.length);
				}
			} catch (IOException e) {
				// the socket was closed or the server hung up
			}
		}

		/**
		 * Only a flag: a read blocked on the socket returns when the sender closes that socket.
		 */
		public void stopReceiving() {
			this.receiving = false;
		}
	}

	class StreamRecorder implements Runnable {
		@Override
		public void run() {
			senderDone = false;

			Socket socket = null;
			DataOutputStream out = null;
			StreamReceiver receiver = null;

			frameSize = ptimeTcp * 160;
			if (frameSize == 0)
				frameSize = 1600;

			// A failed first connection is only logged; the loop still runs and reads the
			// recorder.
			try {
				socket = connect(mediaPort);
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				receiver = new StreamReceiver(socket);
				receiver.start();
			} catch (Exception e) {
				logger.e(e);
			}

			while (running) {
				short[] buffer = new short[4048];
				byte[] tempOut = new byte[4048];
				ByteArrayOutputStream bstream = new ByteArrayOutputStream(1000);

				// The recorder is read while muted too, so the loop keeps its pace; only
				// sending stops.
				for (int i = 0; i < frameSize; i += 160) {
					int read = audioRecord.read(buffer, 0, 160);
					if (UdpAudio.micOn)
						bstream.write(tempOut, 0, encodeMedia(buffer, tempOut, read));
				}
				byte[] packet = bstream.toByteArray();
				// With the mic off nothing is encoded, so the empty packet is skipped and
				// packetCount does not advance.
				if (packet.length == 0)
					continue;

				// after omstcpNewPortCount packets, move to a new socket omsTcpSockInc ports on;
				// if that fails the old socket stays
				if (omstcpNewPortCount > 0 && packetCount == omstcpNewPortCount) {
					// Reset before trying, so a failed move waits another full count before the
					// next attempt.
					packetCount = 0;
					try {
						// The new connection is made first; only when it succeeds are the old
						// receiver stopped and the old socket closed.
						Socket next = connect(mediaPort + omsTcpSockInc);
						if (receiver != null)
							receiver.stopReceiving();
						if (socket != null)
							socket.close();
						socket = next;
						// Kept in step so each move adds to the current port: 5000 with increment
						// 1 moves to 5001, then 5002.
						mediaPort += omsTcpSockInc;
						out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
						receiver = new StreamReceiver(socket);
						receiver.start();
					} catch (IOException e) {
						logger.e(e);
					}
				}

				try {
					// One encoded packet goes out as two frames, for example 321 bytes as 160 and
					// 161.
					if (splitAudio) {
						int half = packet.length / 2;
						writeFrame(out, packet, 0, half);
						writeFrame(out, packet, half, packet.length - half);
					} else {
						writeFrame(out, packet, 0, packet.length);
					}
					// Flushed per packet, since the buffered stream would otherwise hold audio
					// back.
					out.flush();
					packetCount++;
				} catch (Exception e) {
					logger.e(e);
				}
			}

			if (receiver != null)
				receiver.stopReceiving();
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				logger.e(e);
			}
			senderClosed();
		}
	}
}
