package com.prirara.zeo.ui.generic;

import android.media.AudioManager;

import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.ui.interfaces.ICallHistoryFragment;

/**
 * The settings and state the screens share while the app runs.
 */
public class SettingsActivity {

	public static ISipServiceInterface mainISipService;
	public static AudioManager am;
	public static boolean enableLogger = false;

	public static String callingNumber = "";
	public static boolean registrationError = false;
	public static String registrationErrorReason = "";
	public static boolean callLandingScreen = false;
	public static ICallHistoryFragment callogFragment;
	public static int volumControlStream;

	/** host:port of the opcode server, and the address of the HTTP opcode lookup. */
	public static String OPCODE_FETCH_IP = "127.0.0.1:5070";
	public static String OPCODE_LOOKUP_URL = "http://127.0.0.1:8089/opcode?o=";
	/** The dialer's opcode, and the one the last registration used. */
	public static String OPCODE_WITH_PREFIX = "31050971";
	public static String OPCODE_VALUE = "";
	public static String OTP_PREFIX = "zeo";

	/** Keys in the default preferences. */
	public static final String MIC_VOLUME = "mic_volume";
	public static final String SPK_VOLUME = "spk_volume";
	public static final String Enable_mic_Vol_Booster = "enable_mic_vol_booster";
	public static final String Enable_spk_Vol_Booster = "enable_spk_vol_booster";

	public static boolean enable_mic_vol_boost = false;
	public static boolean enable_spk_vol_boost = false;
	/** Gains applied to the recorded and the played samples while the boosters are on. */
	public static double volume_boost = 1;
	public static double spk_volume_boost = 1;
}
