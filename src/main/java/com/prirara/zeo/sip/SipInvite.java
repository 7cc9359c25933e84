/*
 * Places and manages one voice call over SIP and runs its audio stream. The constructor builds the
 * local address with a display number and replaces the static SipProvider, halting any earlier
 * one. It sets targetIP as outbound proxy and builds an SDP offer listing every codec. makeCall
 * sends an INVITE with that offer plus custom headers from setOpcode. The CallListenerAdapter
 * callbacks report status pairs to SipCallBack: 3027 while ringing, in progress or connected, and
 * 3026 when the call ends. launchMedia narrows the SDP to one codec from the remote offer and
 * answers with it. It then starts SSlAudio, UdpSpAudio or UdpAudio based on mparam, and the
 * mediaStarted flag allows at most one stream per instance.
 */
package com.prirara.zeo.sip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.prirara.zeo.media.Bluetooth;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codec;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.tcp.SSlAudio;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.media.udp_sp.UdpSpAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.Utils;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.MediaField;
import org.zoolu.sdp.OfferAnswerModel;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.call.CallListenerAdapter;
import org.zoolu.sip.call.CallWatcher;
import org.zoolu.sip.call.CallWatcherListener;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.BaseMessageFactory;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Parser;

public class SipInvite extends CallListenerAdapter implements CallWatcherListener {
    /**
     * Static, so one provider serves the whole process; constructing another SipInvite halts the
     * previous one, and shutdown on any instance halts the current one.
     */
    public static SipProvider sipProvider;
    /**
     * SDP text, replaced on every initSessionDescriptor call with a fresh random media port.
     */
    public String sessionDescriptor;
    public NameAddress localAddress;
    public String userName;
    public String authName;
    public String domain;
    public String opcode;
    public ExtendedCall call = null;
    public SipCallBack callback;
    public String mparam;
    public String displayNumber;
    /**
     * Set when launchMedia starts a stream; nothing in this class clears it, so stopMedia followed
     * by launchMedia on the same instance starts no new stream.
     */
    public boolean mediaStarted = false;
    public Context context = null;
    /**
     * Used as sent if the package lookup in setOpcode fails.
     */
    public String versionCode = "5010";
    public GenericAudio audio = null;


    public SipInvite(String userName, String authName, String domain, String targetIP, String opcode, SipCallBack callback, Context context) {
        this.userName = userName;
        this.authName = authName;
        this.domain = domain;
        this.opcode = opcode;
        this.callback = callback;
        this.context = context;
        // setOpcode slices mparam by position, so it needs at least 11 characters when it contains
        // "tcp" or "usp" and at least 8 otherwise, or substring throws.
        mparam = DataObject.getDataObjectInstance().getMparam();
        displayNumber = DataObject.getDataObjectInstance().getDisNo();


        localAddress = new NameAddress(userName + "@" + domain);

        localAddress.setDisplayName(displayNumber);

        try {
            Locale.setDefault(new Locale("en", "us"));
        } catch (Exception e) {

        }
        if (sipProvider != null)
            sipProvider.halt();
        // Port is drawn with bounds 3000 and 60000.
        sipProvider = new SipProvider(Utils.getIPAddress(true), Utils.getRandomPortNumber(3000, 60000));
        sipProvider.setOutboundProxy(new SipURL(targetIP));
        // A null match makes the offer list every codec from Codecs.getCodecs.
        initSessionDescriptor(null);
    }

    @Override
    public void onCallAccepted(Call call, String sessionDescription, Message resp) {
        callback.callStatusCallback(3027, 3015, "Connected");

        // If onCallProgress already started media, this only repeats the accept and SDP work;
        // mediaStarted stops a second stream.
        launchMedia();
    }

    @Override
    public void onCallBye(Call call, Message msg) {
        stopMedia();
        callback.callStatusCallback(3026, 3017, "bye");
    }


    @Override
    public void onCallCancel(Call call, Message msg) {
        stopMedia();
        callback.callStatusCallback(3026, 3017, "Call Cancel");
    }

    @Override
    public void onCallClosed(Call call, Message msg) {
        stopMedia();
        callback.callStatusCallback(3026, 3017, "Call Closed");
    }

    @Override
    public void onCallProgress(Call call, Message msg) {

        // Progress is treated like early media: the call id is stored in the static
        // GenericAudio.callID and media is launched before the call is accepted.
        callback.callStatusCallback(3027, 3014, "Session in progress");
        GenericAudio.callID = call.getCallId();
        launchMedia();
    }

    @Override
    public void onCallRefused(Call call, String reason, Message resp) {
        stopMedia();
        int callStatus = 3022;
        // Reason substrings are checked before the status code, so a 524 response whose reason
        // contains "Limit Exceed" reports 522; with no match and no 524, the code is 3022.
        if (reason.contains("Reset")) {
            callStatus = 521;
        } else if (reason.contains("Limit Exceed")) {
            callStatus = 522;
        } else if (reason.contains("Contact Admin")) {
            callStatus = 520;
        } else if (resp.getStatusLine().getCode() == 524) {
            callStatus = 524;
        }

        callback.callStatusCallback(3026, callStatus, reason);
    }

    @Override
    public void onCallRinging(Call call, Message message) {
        callback.callStatusCallback(3027, 3014, "Ringing");
        GenericAudio.callID = call.getCallId();
    }

    @Override
    public void onNewIncomingCall(CallWatcher watcher, ExtendedCall incomingCall, NameAddress callee, NameAddress caller, String sdp, Message invite) {

    }

    /**
     * The call field must already hold the incoming call; onNewIncomingCall here does not set it.
     * launchMedia runs first and itself calls call.accept with a single-codec descriptor, then the
     * offer/answer product of a fresh all-codec offer and the remote SDP is passed to call.accept.
     */
    public void acceptIncoming() {
        initSessionDescriptor(null);
        SessionDescriptor mine = new SessionDescriptor(getSessionDescriptor());
        SessionDescriptor remote = new SessionDescriptor(call.getRemoteSessionDescriptor());
        SessionDescriptor offRespProd = OfferAnswerModel.makeSessionDescriptorProduct(mine, remote);
        launchMedia();
        call.accept(offRespProd.toString());

    }


    public void rejectIncoming() {
        call.refuse();
    }

    public String getSessionDescriptor() {
        return this.sessionDescriptor;
    }

    /**
     * False before makeCall; afterwards it follows the ExtendedCall's own active, incoming and
     * outgoing state.
     */
    public boolean isActiveCall() {
        if (this.call == null) return false;

        return this.call.isActive() || this.call.isIncoming() || this.call.isOutgoing();
    }

    /**
     * Shut down the phone.
     */
    public void shutdown() {
        sipProvider.halt();
    }

    private void launchMedia() {

        // Reads the remote SDP first so the answer can be limited to a codec the remote side
        // offered.
        SessionDescriptor remote = new SessionDescriptor(call.getRemoteSessionDescriptor());
        Codecs.Map match = Codecs.getCodec(remote);
        initSessionDescriptor(match);
        // Answers with an SDP carrying only the matched codec plus telephone-event, on a newly
        // drawn local port.
        call.accept(this.getSessionDescriptor());

        // Re-reads the local descriptor actually held by the call to get the port and codec the
        // stream must use.
        SessionDescriptor sdpNeg = new SessionDescriptor(call.getLocalSessionDescriptor());
        match = Codecs.getCodec(sdpNeg);
        int localMediaPort = sdpNeg.getMediaDescriptor("audio").getMedia().getPort();
        String remoteMediaIp = new Parser(remote.getConnection().toString()).skipString().skipString().getString();
        Enumeration<MediaDescriptor> mediaDescriptors = remote.getMediaDescriptors().elements();
        int port = 0;
        // If several audio media lines exist the last one's port wins; with none the port stays 0.
        while (mediaDescriptors.hasMoreElements()) {
            MediaDescriptor mdesc = mediaDescriptors.nextElement();
            MediaField media = mdesc.getMedia();
            if (media.getMedia().equals("audio")) {
                port = media.getPort();
            }

        }
        if (!this.mediaStarted) {
            this.mediaStarted = true;
            // "tcp" is checked before "usp"; an mparam containing neither gets plain UdpAudio.
            audio = mparam.contains("tcp") ? new SSlAudio(context, remoteMediaIp, port, localMediaPort, match) : mparam.contains("usp") ? new UdpSpAudio(context, remoteMediaIp, port, localMediaPort, match) : new UdpAudio(context, remoteMediaIp, port, localMediaPort, match);
            audio.startStream();
        }

    }

    /**
     * Nulling audio makes repeated calls harmless; mediaStarted is left set.
     */
    public void stopMedia() {
        if (audio != null) {
            audio.stopStream();
            audio = null;
        }

    }

    /**
     * Make a call.
     */
    public void makeCall(String userName) {
        // Bluetooth is initialised before every outgoing call.
        Bluetooth.init(context);

        NameAddress from = localAddress;

        // Contact is built by the provider from the user part of the local address.
        NameAddress contact = new NameAddress(sipProvider.getContactAddress(localAddress.getAddress().getUserName()));
        SipURL remote_target = new SipURL(userName, domain);
        NameAddress remoteNameAddress = new NameAddress(userName + "@" + domain);

        // A new all-codec offer with a fresh port becomes the INVITE body.
        initSessionDescriptor(null);

        String body = getSessionDescriptor();
        Message msg = BaseMessageFactory.createInviteRequest(sipProvider, remote_target, remoteNameAddress, from, contact, body);
        call = new ExtendedCall(sipProvider, localAddress, this.userName, null, authName, this);


        // Custom headers must be added before call.call sends the message.
        setOpcode(msg);


        call.call(msg);
    }

    public void hangup() {
        call.hangup();
        stopMedia();
    }

    public void sendDTMF(String digit) {
        // Only the first character is sent; an empty string throws
        // StringIndexOutOfBoundsException.
        call.info(digit.charAt(0), 160);
    }

    public void initSessionDescriptor(Codecs.Map match) {
        // session descriptor setup (i.e., our offer to remote party for a call session)

        String sessId = userName + "@" + domain;

        sessionDescriptor = new SessionDescriptor(sessId, Utils.getIPAddress(true)).toString();
        addMediaDescriptor("audio", Utils.getRandomPortNumber(10000, 50000), match);

    }

    /**
     * With a match, only that codec is initialised and listed; with null, every codec is listed
     * but only payload 0 is initialised. Payload 101 for telephone-event/8000 with fmtp "0-15" is
     * always appended. Example: match number 8 named PCMA at 8000 gives formats "8 101" and rtpmap
     * "8 PCMA/8000".
     */
    private void addMediaDescriptor(String media_type, int port, Codecs.Map match) {
        SessionDescriptor mysdp = new SessionDescriptor(sessionDescriptor);

        Vector<String> v = new Vector<String>();
        Vector<AttributeField> av = new Vector<AttributeField>();
        if (match != null) {
            match.codec.init();
            v.add(String.valueOf(match.number));

            String attribute = String.format("%d %s/%d", match.number, match.codec.userName(), match.codec.samp_rate());
            AttributeField af = new AttributeField("rtpmap", attribute);
            av.add(af);
        } else {
            for (int i : Codecs.getCodecs()) {
                Codec codec = Codecs.get(i);
                if (i == 0)
                    codec.init();
                v.add(String.valueOf(i));
                String attribute = String.format("%d %s/%d", i, codec.userName(), codec.samp_rate());
                AttributeField af = new AttributeField("rtpmap", attribute);
                av.add(af);
            }
        }
        v.add(String.valueOf(101));
        String attribute = String.format("%d telephone-event/%d", 101, 8000);
        AttributeField af = new AttributeField("rtpmap", attribute);
        av.add(af);
        attribute = String.format("%d 0-15", 101);
        af = new AttributeField("fmtp", attribute);
        av.add(af);
        mysdp.addMedia(new MediaField(media_type, port, 0, "RTP/AVP", v), av);

        sessionDescriptor = mysdp.toString();

    }

    @SuppressLint("HardwareIds")
    public void setOpcode(Message msg) {

        // Stays "" if the TelephonyManager lookup throws, for example when the permission is
        // missing.
        String deviceId= "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();

        } catch (Exception e) {

        }

        int tcpPtime = DataObject.getDataObjectInstance().getTcpPtime();

        try {
            // The installed package's version code replaces the default "5010".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Header build=new Header("build",versionCode);
        Header mparamHeader;
        // The tcp form drops the first 4 and last 7 characters of mparam and appends "+tr" with
        // tcpPtime*20, e.g. tcpPtime 3 gives "+tr60". The usp form trims the same span and appends
        // "+sp". The other form drops the last 4.
        if (mparam.contains("tcp")){
            mparamHeader =new Header("mparam", mparam.substring(4, mparam.length() - 7)+"+tr"+(tcpPtime*20)+":16:"+opcode+":"+versionCode);
        }else if (mparam.contains("usp")){
            mparamHeader =new Header("mparam", mparam.substring(4, mparam.length() - 7)+"+sp:16:"+opcode+":"+versionCode);
        }else{
            mparamHeader = new Header("mparam", mparam.substring(4, mparam.length() - 4)+":"+opcode+":"+versionCode);
        }
        Header imeiHeader = new Header("imei", deviceId);
        Header opcodeHeader =new Header("opcode", opcode) ;
        // setid is always the last three characters of mparam.
        Header setidHeader = new Header("setid",  mparam.substring(mparam.length() - 3));
        msg.addHeader(build, false);
        msg.addHeader(opcodeHeader, false);
        msg.addHeader(mparamHeader, false);
        msg.addHeader(setidHeader, false);
        msg.addHeader(imeiHeader, false);


    }

    public void toggleSpeakerMode() {
        if (audio != null)
            audio.toggleSpeakerMode();
    }

    public void toggleBluetooth() {
        if (audio != null)
            audio.toggleBluetooth();
    }

}
