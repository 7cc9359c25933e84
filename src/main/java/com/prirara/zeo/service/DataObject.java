/*
 * Holds session settings for SIP, media and port handling in one shared instance reached through
 * getDataObjectInstance, exposed through plain getters and setters. Media code reads it directly:
 * UdpSpMediaTransport reads mparam when it is built, and UdpSpAudio checks ptime when it picks its
 * packet size. Strings stay null, numbers 0 and flags false until they are set.
 */
package com.prirara.zeo.service;

import java.io.Serializable;

public class DataObject implements Serializable {
    /**
     * Created on first use by getDataObjectInstance. Being static, it is not part of the
     * serialized form, so deserializing a copy does not replace it.
     */
    public static DataObject dataObject;

    public String disNo;
    public String sipHost;
    public String check;
    /**
     * UdpSpAudio only tests this for null; the packet size itself comes from ptimeUdp.
     */
    public String ptime;
    public String userName;
    public String password;
    public String opcode;
    public String outbound;
    public int outboundPort;
    public String liteagent;
    public int liteagentPort;
    /**
     * Each UdpSpMediaTransport reads this when it is built, so a change affects only transports
     * created afterwards.
     */
    public String mparam;
    public String trimmedMparam;
    public int tcpPtime;
    public int omsUdpPortCount;
    public int omsTcpCount;
    public int omsSockIncrement;
    public int omsSpUdpPortCount;
    public boolean vad;
    public boolean stun;
    /**
     * A boxed Boolean, so it stays null until set, and unboxing an unset value throws
     * NullPointerException.
     */
    public Boolean splitAudio;
    public DataObject() {
    }

    /**
     * The first call creates the instance and later calls return the same one, so settings written
     * by one component are read by the others.
     */
    public static DataObject getDataObjectInstance() {
        if (dataObject == null)
            dataObject = new DataObject();
        return dataObject;
    }

    public String getCheck() {
        return check;
    }

    public String getDisNo() {
        return disNo;
    }

    public String getLiteagent() {
        return liteagent;
    }

    public int getLiteagentPort() {
        return liteagentPort;
    }

    public String getMparam() {
        return mparam;
    }

    public int getOmsSockIncrement() {
        return omsSockIncrement;
    }

    public int getOmsSpUdpPortCount() {
        return omsSpUdpPortCount;
    }

    public int getOmsTcpCount() {
        return omsTcpCount;
    }

    public int getOmsUdpPortCount() {
        return omsUdpPortCount;
    }

    public String getOpcode() {
        return opcode;
    }

    public String getOutbound() {
        return outbound;
    }

    public int getOutboundPort() {
        return outboundPort;
    }

    public String getPassword() {
        return password;
    }

    public String getPtime() {
        return ptime;
    }

    public String getSipHost() {
        return sipHost;
    }

    /**
     * Returns null when setSplitAudio was never called.
     */
    public Boolean getSplitAudio(){
        return splitAudio;
    }

    public int getTcpPtime() {
        return tcpPtime;
    }

    public String getTrimmedMparam() {
        return trimmedMparam;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isStun() {
        return stun;
    }

    public boolean isVad() {
        return vad;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public void setDisNo(String disNo) {
        this.disNo = disNo;
    }

    public void setLiteagent(String liteagent) {
        this.liteagent = liteagent;
    }

    public void setLiteagentPort(int liteagentPort) {
        this.liteagentPort = liteagentPort;
    }

    /**
     * Needs to be set before any UdpSpMediaTransport is built, since its constructor reads and
     * cuts this string at once.
     */
    public void setMparam(String mparam) {
        this.mparam = mparam;
    }

    public void setOmsSockIncrement(int omsSockIncrement) {
        this.omsSockIncrement = omsSockIncrement;
    }

    public void setOmsSpUdpPortCount(int omsSpUdpPortCount) {
        this.omsSpUdpPortCount = omsSpUdpPortCount;
    }

    public void setOmsTcpCount(int omsTcpCount) {
        this.omsTcpCount = omsTcpCount;
    }

    public void setOmsUdpPortCount(int omsUdpPortCount) {
        this.omsUdpPortCount = omsUdpPortCount;
    }

    public void setOpcode(String opcode) {
        this.opcode = opcode;
    }

    public void setOutbound(String outbound) {
        this.outbound = outbound;
    }

    public void setOutboundPort(int outboundPort) {
        this.outboundPort = outboundPort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPtime(String ptime) {
        this.ptime = ptime;
    }

    public void setSipHost(String sipHost) {
        this.sipHost = sipHost;
    }

    public void setSplitAudio(Boolean splitAudio){
        this.splitAudio = splitAudio;
    }

    public void setStun(boolean stun) {
        this.stun = stun;
    }

    public void setTcpPtime(int tcpPtime) {
        this.tcpPtime = tcpPtime;
    }

    public void setTrimmedMparam(String trimmedMparam) {
        this.trimmedMparam = trimmedMparam;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVad(boolean vad) {
        this.vad = vad;
    }


}
