package com.prirara.zeo.service;

interface ISipServiceInterface {
	void fetchBalance(String opCode);
	void fetchOpcode(String originateNo, String sipHost);
	void loadSettings(String localaTuned, String ptime, int tcpPtime, int omsSockIncrement, int omsTcpCount, boolean splitAudio, boolean isStun, boolean isVad, int udpPortCount, int spUdpPortCount);
	void init();
	void register(String server, String user, String pass, String ieid, String serverType, String transaction, String stunIP);
	void unRegister();
	void makeCall(String phoneNumber);
	void hangUp();
	void mute(boolean isMute);
	int getActiveTime();
	boolean isActiveCall();
	void clearnotify();
	void checkActiveCall();
	void shutdown();
	void speakerPhone(boolean isSpeakerMode);
	void toggleBluetooth();
}
