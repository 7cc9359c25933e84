/*
 * Static helpers the screens share, grouped around device state (permissions, network, SIM, wifi
 * lock), the SIP service's media settings, server lookups and small dialogs. Some of them depend
 * on state set elsewhere first: omsSetup and iterateInstalledApps read MainActivity's static
 * context and preferences, and omsSetup also needs SettingsActivity.mainISipService to be bound.
 * Most failures are caught and turned into fallback values such as "", the number itself or the
 * text "null".
 */
package com.prirara.zeo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.SimpleLoggerImpl;
import com.prirara.zeo.media.AudioControl;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zoolu.stojan.message.STUNMessageBuilder;

public class Helper {

	/**
	 * Shared by all helpers; errors caught here are logged through it rather than thrown.
	 */
	public static Logger logger = new SimpleLoggerImpl(Helper.class);
	/**
	 * Static, so repeated calls to wifiLock reuse the same lock.
	 */
	public static WifiManager.WifiLock wifiLock;

	/**
	 * Asks for the permissions still missing, with request code 106; true only when all three are
	 * already held.
	 */
	public static boolean checkAndRequestPermissions(Context context, Activity activity) {
		String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE};
		// Only the missing permissions are requested, so after a partial grant just the rest are
		// asked for.
		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			// The answer arrives later in the activity's permission result callback with code 106;
			// false here means not yet granted.
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 106);
			return false;
		}
		return true;
	}

	/** "wifi", "mobileData" or "noNetwork". */
	public static String checkNetworkStatus(Context context) {
		return AudioControl.checkNetworkStatus(context);
	}

	/** The SIM operator code, or "" when there is none. */
	public static String simOperatorNo(Context context) {
		try {
			String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
			if (operator != null) {
				return operator;
			}
		} catch (Exception e) {
		}
		// Also returned when the telephony service throws.
		return "";
	}

	/**
	 * Hands the stored OMS settings to the service; the media mode is the one stored for the
	 * current network. Needs MainActivity's userAccPrefs and mContext from its onCreate.
	 */
	public static void omsSetup() {
		SharedPreferences prefs = MainActivity.userAccPrefs;
		String mparam;
		// Wifi uses the wifi key; mobile data and no network both fall to the data key. The
		// defaults append ":100" to the mode constant.
		if (checkNetworkStatus(MainActivity.mContext).equals(ZeoAppContext.CONNECTED_TO_WIFI)) {
			mparam = prefs.getString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM + ":100");
		} else {
			mparam = prefs.getString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM + ":100");
		}
		// Defaults when nothing is stored: ptime "11", TCP ptime 2, a port increment of 1, a move
		// every 100 TCP packets, and 60 and 50 for the UDP counts.
		String ptime = prefs.getString(ZeoAppContext.PREF_PTIME_FROM_OMS, "11");
		int tcpPtime = prefs.getInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, 2);
		int omsSockIncrement = prefs.getInt(ZeoAppContext.PREF_OMS_TCP_SOCK_INCREMENT, 1);
		int omsTcpCount = prefs.getInt(ZeoAppContext.PREF_OMS_TCP_NEW_PORT_COUNT, 100);
		// Split audio is on whenever the mode text contains "spl" anywhere.
		boolean splitAudio = mparam.contains("spl");
		boolean isStun = prefs.getBoolean(ZeoAppContext.isSTUN, false);
		boolean isVad = prefs.getBoolean(ZeoAppContext.isVAD, false);
		int udpPortCount = prefs.getInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, 60);
		int spUdpPortCount = prefs.getInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, 50);
		try {
			// A RemoteException is logged, not thrown; a null mainISipService would throw a
			// NullPointerException out of this method.
			SettingsActivity.mainISipService.loadSettings(mparam, ptime, tcpPtime, omsSockIncrement, omsTcpCount,
					splitAudio, isStun, isVad, udpPortCount, spUdpPortCount);
		} catch (RemoteException e) {
			logger.e(e);
		}
	}

	/** The lookup's answer for the opcode, or the text "null" when there is none. */
	public static String getOpCode_apps(String opcode) {
		HttpURLConnection connection = null;
		try {
			// This blocks on the network, which Android forbids on the main thread; the 5-second
			// timeouts bound the wait.
			connection = (HttpURLConnection) new URL(SettingsActivity.OPCODE_LOOKUP_URL + opcode).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Any status other than 200, and any error, ends in the text "null", so callers
			// compare strings rather than test for null.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				String line;
				// Lines are joined without their line breaks.
				while ((line = reader.readLine()) != null) {
					body.append(line);
				}
				reader.close();
				return body.toString();
			}
		} catch (Exception e) {
			logger.e(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return "null";
	}

	/**
	 * True when the text parses as a JSON object or, failing that, as an array; the "null" text
	 * from getOpCode_apps gives false.
	 */
	public static boolean isJSONValid(String text) {
		try {
			new JSONObject(text);
		} catch (Exception e) {
			try {
				new JSONArray(text);
			} catch (Exception e2) {
				return false;
			}
		}
		return true;
	}

	/** The contact's display name, or the number itself when no contact has it. */
	public static String getContactName(Context context, String number) {
		// The number is the fallback, so an unknown number, a missing contacts permission or a
		// blank name all return it.
		String name = number;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor cursor = context.getContentResolver().query(uri,
					new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getString(0) != null && !cursor.getString(0).equals("")) {
					name = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
		return name;
	}

	/** A bare STUN binding request. */
	public static byte[] getStun() {
		STUNMessageBuilder stunMessageBuilder = new STUNMessageBuilder();
		stunMessageBuilder.messageType(0, 1);
		// Each call gets a new random 64-bit transaction id.
		stunMessageBuilder.transaction(new BigInteger(64, new Random()));
		return stunMessageBuilder.build();
	}

	public static int getRandomPortNumber() {
		return Utils.getRandomPortNumber(4000, 4999);
	}

	/** Takes the wifi lock once; it stays held. */
	public static void wifiLock(Context context) {
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// High-performance mode keeps wifi at full power while the lock is held.
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zeo");
			// Not reference counted, so one release frees it; the isHeld test keeps acquire from
			// running twice.
			wifiLock.setReferenceCounted(false);
		}
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	/** Logs the installed apps that may record audio, while the microphone is busy. */
	public static void iterateInstalledApps() {
		PackageManager packageManager = MainActivity.mContext.getPackageManager();
		for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
			// Packages that ask for no permissions have a null array and are skipped.
			if (packageInfo.requestedPermissions == null) {
				continue;
			}
			for (String permission : packageInfo.requestedPermissions) {
				if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
					logger.i("Mic permission: " + packageInfo.packageName);
				}
			}
		}
	}

	/**
	 * A dialog with a single OK button that only closes it; it must be called on the activity's UI
	 * thread.
	 */
	public static void LimitExceeds(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.create().show();
	}

	public static void updatedialer(Activity activity, String message) {
		// Shows the same dialog as LimitExceeds.
		LimitExceeds(activity, message);
	}
}
