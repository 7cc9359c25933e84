package com.prirara.zeo.service;

interface ISipServiceInterface {
	void fetchBalance(String balanceUrl);
	void fetchOpcode(String fetchServer, String newOpcode);
	void loadSettings(String mparam, String ptime, int tcpPtime, int omsSockIncrement, int omsTcpCount, boolean splitAudio, boolean isStun, boolean isVad, int udpPortCount, int spUdpPortCount);
	void init();
	void register(String newUserName, String newPassword, String displayName, String newOpcode, String outboundHost, String newSipHost, String regType);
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
