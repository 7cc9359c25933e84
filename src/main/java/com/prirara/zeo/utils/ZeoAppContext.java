package com.prirara.zeo.utils;

/**
 * Constants shared by the screens, the service and the media code, and the two registration
 * statics that the call screen compares against.
 */
public class ZeoAppContext {

	/** Network words returned by checkNetworkStatus. */
	public static final String CONNECTED_TO_WIFI = "wifi";
	public static final String CONNECTED_TO_DATA = "mobileData";

	/** Signal types carried in the service's broadcasts. */
	public static final int SIG_TYPE_INVITE = 1;
	public static final int SIG_TYPE_REGISTER = 2;
	public static final int SIG_TYPE_BALANCE = 3;
	public static final int SIG_TYPE_FETCH = 4;

	/**
	 * Media modes. A stored mparam is one of these followed by ":" and a three-character set id,
	 * and its transport is picked by "tcp" or "usp" inside it.
	 */
	public static final String NETWORK_MODE_WIFI_MPARAM = "udp_wifi_mode";
	public static final String NETWORK_MODE_DATA_MPARAM = "udp_data_mode";
	public static final String NETWORK_MODE_WIFI_STUN_MPARAM = "udp_stun_mode";

	/** Keys in user_acc_pref. */
	public static final String PREF_ALREADY_LOGGED = "PREF_ALREADY_LOGGED";
	public static final String PREF_AUTO_LOGIN = "PREF_AUTO_LOGIN";
	public static final String PREF_DISP_NAME = "PREF_DISP_NAME";
	public static final String PREF_phNo = "PREF_PHONE_NO";
	public static final String PREF_NETWORK_MODE_WIFI = "PREF_NETWORK_MODE_WIFI";
	public static final String PREF_NETWORK_MODE_DATA = "PREF_NETWORK_MODE_DATA";
	public static final String PREF_PTIME_FROM_OMS = "PREF_PTIME_FROM_OMS";
	public static final String PREF_TCP_PTIME_FROM_OMS = "PREF_TCP_PTIME_FROM_OMS";
	public static final String PREF_OMS_TCP_SOCK_INCREMENT = "PREF_OMS_TCP_SOCK_INCREMENT";
	public static final String PREF_OMS_TCP_NEW_PORT_COUNT = "PREF_OMS_TCP_NEW_PORT_COUNT";
	public static final String PREF_OMS_UDP_NEW_PORT_COUNT = "PREF_OMS_UDP_NEW_PORT_COUNT";
	public static final String PREF_OMS_UDPSP_NEW_PORT_COUNT = "PREF_OMS_UDPSP_NEW_PORT_COUNT";
	public static final String isSTUN = "PREF_IS_STUN";
	public static final String isVAD = "PREF_IS_VAD";

	/** The network ("mobileData" or "REG_WIFI") the last registration went out on. */
	public static String REGISTER_FROM = "";
	/** The SIM operator code the last registration saw. */
	public static String TEMP_NEWCODE = "";
}
