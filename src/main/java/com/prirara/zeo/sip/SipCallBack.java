package com.prirara.zeo.sip;

/**
 * How the SIP handlers report to SipService, which turns each report into a broadcast.
 */
public interface SipCallBack {

    void callStatusCallback(int callStatus, int sigStatus, String desc);

    void registrationCallback(int regStatus, String desc, String balance);

    void udpBalanceCallback(int balStatus, String balance);

    void udpFetchCallback(int udpStatus, String outboundNo, String sipBalance, String remoteSip,
                         String lediosHeader, String lediosFooter, String callerDp, String omsSettings,
                         String udpResult, String balanceSetup);

    void connectedTime(long startTime);
}
