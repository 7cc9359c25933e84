/*
 * Places real calls through the app and checks the audio that comes back. Each test logs in,
 * writes a transport mode into the preference the app reads for the current network, dials "123"
 * and waits for the blocks the PcmTrack shadow captures. The microphone provider of DialerTestBase
 * writes 8000·sin(k·π/8) from index 0 on each read, a period of 16 samples, so a block of 160, 320
 * or 480 samples lines up and isTone compares it sample by sample. @Before clears the static
 * capture list and UdpSpMediaTransport.dynPort; @After resets the volume boosters, hangs up and
 * waits until the media has stopped.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.tcp.SSlAudio;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.media.udp_sp.UdpSpAudio;
import com.prirara.zeo.media.udp_sp.UdpSpMediaTransport;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;
import com.zayan.sip.media.RtpPlayer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A call's audio goes to the stand-in's media echo and comes back on every transport the
 * mparam picks; the microphone's tone must survive the G.711 round trip into the AudioTrack.
 */
@Config(shadows = MediaTest.PcmTrack.class)
public class MediaTest extends DialerTestBase {

	/** Keeps every block of samples the app writes to an AudioTrack. */
	@Implements(AudioTrack.class)
	public static class PcmTrack extends ShadowAudioTrack {
		/**
		 * Static so the shadow and the test share it; copy-on-write because the app's audio thread
		 * adds while the test reads the size and the last block.
		 */
		static final List<short[]> written = new CopyOnWriteArrayList<>();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Copied so that later writes into the same array cannot change what was kept; the
			// full size is reported as written.
			written.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}
	}

	/**
	 * The in-call screen of the current test, set by dial() and used for the mute and Volume
	 * controls.
	 */
	private CallLandingActivity landing;

	@Before
	public void clearAudio() {
		PcmTrack.written.clear();
		// dynPort is static, so zeroing it keeps one test's value from carrying into the next.
		UdpSpMediaTransport.dynPort = 0;
	}

	@After
	public void hangUp() throws Exception {
		// The Volume dialog sets these statics; resetting them keeps a boost out of the next
		// test's audio.
		SettingsActivity.enable_mic_vol_boost = SettingsActivity.enable_spk_vol_boost = false;
		SettingsActivity.volume_boost = SettingsActivity.spk_volume_boost = 1;
		if (SipService.sipInvite != null) {
			// Taken before hanging up, because sipInvite.audio turns null once the media stops.
			GenericAudio audio = SipService.sipInvite.audio;
			SettingsActivity.mainISipService.hangUp();
			await("media stopped", 5000, () -> SipService.sipInvite.audio == null);
			// the sender, once done, releases the engine's handle: it then encodes nothing
			await("engine released", 5000, () -> RtpPlayer.m(audio.handle, new short[]{8000}, 0, new byte[1], 1, 1, 0) == 0);
		}
	}

	/**
	 * Logs in, stores the mode (and settings) as the OMS answer would for the current network,
	 * dials a number the stand-in answers and waits for echoed audio; returns the call's stream.
	 */
	private GenericAudio call(String modePref, String mode, Consumer<SharedPreferences.Editor> settings) {
		dial(modePref, mode, settings);
		// At least five echoed blocks must arrive; only the latest is then compared with the tone
		// at gain 1.
		await("echoed audio", 10000, () -> PcmTrack.written.size() >= 5);
		assertTone(last(), 1);
		return SipService.sipInvite.audio;
	}

	private void dial(String modePref, String mode, Consumer<SharedPreferences.Editor> settings) {
		// loginRegistered waits for "Registered" first, so the mode written next replaces whatever
		// the login's fetch stored.
		MainActivity main = loginRegistered("1001", "pass1001");
		SharedPreferences.Editor prefs = app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit()
				.putString(modePref, mode);
		settings.accept(prefs);
		// commit is synchronous, so the dial below already reads the new mode.
		prefs.commit();
		((EditText) main.findViewById(R.id.dailedNumber)).setText("123");
		main.findViewById(R.id.phone_dial).performClick();
		// next() waits up to 15 s for the CallLandingActivity the dial starts.
		landing = next(main, CallLandingActivity.class);
	}

	private GenericAudio callOnData(String mode, Consumer<SharedPreferences.Editor> settings) {
		return call(ZeoAppContext.PREF_NETWORK_MODE_DATA, mode, settings);
	}

	private static short[] last() {
		return PcmTrack.written.get(PcmTrack.written.size() - 1);
	}

	/** The microphone's tone (8000 sin(k pi/8)) times gain, within G.711's quantisation. */
	private static boolean isTone(short[] samples, double gain) {
		for (int k = 0; k < samples.length; k++) {
			// The allowed error is 400 per unit of gain; at gain 3 the peak is 24000, still below
			// the short limit of 32767.
			if (Math.abs(samples[k] - gain * 8000 * Math.sin(k * Math.PI / 8)) > gain * 400) {
				return false;
			}
		}
		// An empty block gives false, so a block with no samples never counts as the tone.
		return samples.length > 0;
	}

	private static void assertTone(short[] samples, double gain) {
		assertTrue("not the tone x" + gain + ": " + Arrays.toString(Arrays.copyOf(samples, 16)), isTone(samples, gain));
	}

	/** Waits until no echoed audio has arrived for a while. */
	private static void awaitSilence() {
		// state[0] is the last count seen, starting at -1 so the first round records a time;
		// state[1] is when it last changed, and silence holds after 400 ms without a new block.
		long[] state = {-1, 0};
		await("echo silent", 5000, () -> {
			if (PcmTrack.written.size() != state[0]) {
				state[0] = PcmTrack.written.size();
				state[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - state[1] > 400;
		});
	}

	/** Mutes for longer than the receivers wait for media, then expects the echo back on unmute. */
	private void muteLongerThanTheReceiveTimeout() throws InterruptedException {
		landing.findViewById(R.id.call_mute).performClick();
		awaitSilence();
		// Sleeps outside await, so the app's threads run while the main looper is not idled; the
		// count is taken only after this.
		Thread.sleep(10500);
		int muted = PcmTrack.written.size();
		landing.findViewById(R.id.call_mute).performClick();
		await("echo after a long mute", 5000, () -> PcmTrack.written.size() > muted + 3);
	}

	@Test
	public void rawUdpOnWifiEchoesTheToneObeysMuteAndBoosters() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as connected so the call reads the Wi-Fi mode preference instead of the
		// data one.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		GenericAudio audio = call(ZeoAppContext.PREF_NETWORK_MODE_WIFI, "udp_wifi_mode:101", prefs -> {});
		assertTrue(audio instanceof UdpAudio);
		assertEquals(4000, audio.mediaPort);
		// On Wi-Fi the first field of "2,3" applies: 2 × 160 = 320 samples per block.
		assertEquals("wifi ptime of \"2,3\"", 2 * 160, last().length);


		landing.findViewById(R.id.call_mute).performClick();
		awaitSilence();
		// Counted after the echo has gone quiet, so only blocks arriving after unmute push the
		// size past muted + 3.
		int muted = PcmTrack.written.size();
		landing.findViewById(R.id.call_mute).performClick();
		await("echo after unmute", 5000, () -> PcmTrack.written.size() > muted + 3);

		// the in-call Volume dialog: mic x1.5 before encoding, speaker x2 before the track
		click(landing, "Volume");
		// The Volume click has just opened this dialog, so it is the latest one.
		Dialog volume = ShadowDialog.getLatestDialog();
		volume.findViewById(R.id.checkbox_MicBooster).performClick();
		volume.findViewById(R.id.checkbox_SpkBooster).performClick();
		((SeekBar) volume.findViewById(R.id.seek_volume)).setProgress(500);
		((SeekBar) volume.findViewById(R.id.seek_spk_volume)).setProgress(1000);
		// Mic x1.5 and speaker x2 multiply to 3, so every echoed sample must lie within 1200 of
		// 24000·sin(kπ/8).
		await("boosted echo", 5000, () -> isTone(last(), 3));
	}

	@Test
	public void rtpUdpOnMobileDataStripsTheHeaderItAdds() throws Exception {
		// the RTP timestamp counts samples: one a G.711 byte
		ByteBuffer first = ByteBuffer.wrap(UdpAudio.getRTP(new byte[480]));
		// The RTP timestamp at byte offset 4 of two successive packets of 480 G.711 bytes differs
		// by exactly 480.
		assertEquals(480, ByteBuffer.wrap(UdpAudio.getRTP(new byte[480])).getInt(4) - first.getInt(4));
		// The sequence number is static; its value here is the base for counting the call's
		// packets.
		int sequence = UdpAudio.rtpSequenceNumber;
		GenericAudio audio = callOnData("udp_data_mode:102", prefs -> {});
		// On mobile data the second field of "2,3" applies: 3 × 160 = 480 samples.
		assertEquals("data ptime of \"2,3\"", 3 * 160, last().length);
		assertTrue(UdpAudio.rtpSequenceNumber > sequence + 4);
		assertTrue(audio instanceof UdpAudio);
		muteLongerThanTheReceiveTimeout();
	}

	@Test
	public void ptimeThatIsNoNumberStillReleasesTheMediaAtHangUp() {
		// The test only waits for the media to start; the @After then proves it still stops and
		// releases the engine handle at hang-up.
		dial(ZeoAppContext.PREF_NETWORK_MODE_DATA, "udp_data_mode:102",
				prefs -> prefs.putString(ZeoAppContext.PREF_PTIME_FROM_OMS, "a,b"));
		await("media started", 10000, () -> SipService.sipInvite != null && SipService.sipInvite.audio != null);
	}

	@Test
	public void stunWrappedUdpIsUnwrappedByTheEcho() {
		// The isSTUN preference set here is what makes the stream wrap its packets.
		GenericAudio audio = callOnData("udp_stun_mode:103", prefs -> prefs.putBoolean(ZeoAppContext.isSTUN, true));
		assertTrue(audio.isStun);
		assertEquals(3, audio.RTP_CIPHER_ENABLE);
	}

	@Test
	public void udpSpMovesToThePortTheEchoAppends() {
		GenericAudio audio = callOnData("udp_usp_mode:104",
				prefs -> prefs.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, 5));
		assertTrue(audio instanceof UdpSpAudio);
		// mediaPort changes on the stream object itself, so polling the kept reference sees the
		// move.
		await("switch to the SP port", 5000, () -> audio.mediaPort == 4003);
		// Counted after the move, so the blocks awaited next arrive over the new port.
		int before = PcmTrack.written.size();
		await("echo from 4003", 5000, () -> PcmTrack.written.size() > before + 5);
		assertTone(last(), 1);
	}

	@Test
	public void udpSpKeepsSendingAfterALongSilence() throws Exception {
		callOnData("udp_usp_mode:104", prefs -> prefs.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, 1000));
		muteLongerThanTheReceiveTimeout();
	}

	@Test
	public void tlsReconnectsToTheNextPortAndKeepsTheEcho() {
		GenericAudio audio = callOnData("tcp_tls_mode:105",
				prefs -> prefs.putInt(ZeoAppContext.PREF_OMS_TCP_NEW_PORT_COUNT, 5));
		assertTrue(audio instanceof SSlAudio);
		// A port of 4445 or higher shows the TLS stream has reconnected on a later port.
		await("reconnect", 5000, () -> audio.mediaPort >= 4445);
		int before = PcmTrack.written.size();
		await("echo after reconnecting", 5000, () -> PcmTrack.written.size() > before + 5);
		assertTone(last(), 1);
		// Although the mode was set through the data preference, TLS blocks hold 2 × 160 = 320
		// samples.
		assertEquals("tcp ptime 2", 2 * 160, last().length);
	}

	@Test
	public void tlsSplitSendsEachPacketInTwoFrames() {
		GenericAudio audio = callOnData("tcp_spl_mode:106", prefs -> {});
		assertTrue(audio.splitAudio);
		// With split sending, each captured block holds 160 samples.
		assertEquals(160, last().length);
	}
}
