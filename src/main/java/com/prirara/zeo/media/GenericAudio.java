package com.prirara.zeo.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.BuildConfig;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.SimpleLoggerImpl;
import com.prirara.zeo.media.codecs.Codec;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.tcp.SSlAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base for a call's media stream: sets up cipher mode, codec handle, recorder and player, while
 * subclasses supply start and stop.
 */
public abstract class GenericAudio {


    public static String callID = "call_id:123456789@123";
    public static Boolean sipMsgEnable = false;
    public static Boolean ZooluLogEnable = false;
    public Logger logger = new SimpleLoggerImpl(SSlAudio.class);
    public InetAddress mediaInetAddress = null;
    public GenericAudio genericAudio = null;
    public int RTP_CIPHER_ENABLE = 0x03;
    public final int MAX_BUFFER_SIZE = 2048;
    public int handle = 0;
    public int mediaPort;
    public Context context;
    public AudioControl audioControl;
    public AudioRecord audioRecord = null;
    public AudioTrack audioTrack = null;
    public Codec codec = null;
    public boolean splitAudio = false;
    public String mediaIPStr = "";
    public int ptimeTcp = 10;
    public String ptimeUdp = "11";
    public int omsTcpSockInc = 5;
    public boolean isStun;
    public int omstcpNewPortCount = 100;
    public int omsUdpNewPortCount = 60;
    public int omsUdpSPNewPortCount = 50;
    public boolean vadEnableFromOms = false;
    public byte VAD_ENABLE = 0x00;
    public String mparam = null;
    public AudioManager audioManager = null;

    /**
     * mparam from DataObject must be non-null, because the cipher mode is chosen from it.
     */
    public GenericAudio(Context context, String mediaIP, int mediaPort, int sock, Codecs.Map codecMap) {

        DataObject dataObject = DataObject.getDataObjectInstance();
        mparam = dataObject.getMparam();
        this.codec = codecMap.codec;
        RtpPlayer.p(context, Utils.toShorts(BuildConfig.shortK));

        // Mode 3 when mparam contains ccxx, or when mparam without its last four characters equals
        // the Wi-Fi mparam; otherwise 0. An mparam shorter than four characters makes substring
        // throw.
        if (mparam.contains("ccxx")) {
            RTP_CIPHER_ENABLE = 3;
        } else if (mparam.substring(0, mparam.length() - 4).equals(ZeoAppContext.NETWORK_MODE_WIFI_STUN_MPARAM)) {
            RTP_CIPHER_ENABLE = 3;
        } else {
            RTP_CIPHER_ENABLE = 0;
        }


        // VAD_ENABLE starts at 0 and becomes 1 only when the data object enables VAD.
        vadEnableFromOms = dataObject.isVad();
        if (vadEnableFromOms) {
            VAD_ENABLE = 1;
        }
        // Must follow the cipher and VAD choices above, since both values are passed in here.
        this.handle = RtpPlayer.y((short) codecMap.codec.number(), (short) 12, (byte) RTP_CIPHER_ENABLE, this.VAD_ENABLE, sock, 0, mediaIP);


        int minSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, codecMap.codec.samp_rate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
        minSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, codecMap.codec.samp_rate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);

        // An unresolvable host leaves mediaInetAddress null and mediaIPStr empty; construction
        // still completes.
        try {
            this.mediaInetAddress = InetAddress.getByName(mediaIP);
            this.mediaIPStr = mediaIP;
        } catch (UnknownHostException uhe) {
            logger.e(uhe);
        }

        this.mediaPort = mediaPort;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.ptimeTcp = dataObject.getTcpPtime();
        this.omsTcpSockInc = dataObject.getOmsSockIncrement();
        this.omstcpNewPortCount = dataObject.getOmsTcpCount();
        this.splitAudio = dataObject.getSplitAudio();
        this.ptimeUdp = dataObject.getPtime();
        this.omsUdpNewPortCount = dataObject.getOmsUdpPortCount();
        this.omsUdpSPNewPortCount = dataObject.getOmsSpUdpPortCount();
        this.isStun = dataObject.isStun();
        this.context = context;
        // Points at this same instance.
        this.genericAudio = this;

        audioControl = new AudioControl(audioManager);
    }

    public abstract void startStream();

    public abstract void stopStream();

    /**
     * Synchronized, so concurrent callers decode one packet at a time against the shared handle
     * and track.
     */
    public synchronized void decodeMedia(byte[] rtpPacket, int pktLen) {

        // A fresh 4048-sample output buffer is allocated for each packet.
        short[] pcm = new short[4048];
        // Codec number in the upper 16 bits, packet length in the lower bits.
        int codecAndLength = (this.codec.number() << 16);
        // pktLen must stay below 65536 or it spills into the codec bits; for example, codec 8 with
        // pktLen 172 gives 0x000800AC.
        codecAndLength = codecAndLength | pktLen;
        int dlen = RtpPlayer.M(this.handle, rtpPacket, pcm, codecAndLength);

        // Zero or negative results write nothing to the track.
        if (dlen > 0) {
            if (SettingsActivity.enable_spk_vol_boost)
                boost(pcm, dlen, SettingsActivity.spk_volume_boost);
            this.audioTrack.write(pcm, 0, dlen);
        }
    }

    /**
     * Encodes n recorded samples into out and returns the byte count; the mic booster, when on,
     * scales the samples first.
     */
    public int encodeMedia(short[] pcm, byte[] out, int n) {
        if (SettingsActivity.enable_mic_vol_boost)
            boost(pcm, n, SettingsActivity.volume_boost);
        return RtpPlayer.m(this.handle, pcm, 0, out, n, n, 0);
    }

    /**
     * Scales the first n samples by factor, clipped to the short range.
     */
    private static void boost(short[] pcm, int n, double factor) {
        for (int i = 0; i < n; i++) {
            double v = pcm[i] * factor;
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
    }

    public void toggleBluetooth() {
        this.audioControl.toggleBluetooth();
    }

    public void toggleSpeakerMode() {
        this.audioControl.toggleSpeakerMode();
    }
}
