package com.prirara.zeo.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Proximity handling while in a call: a proximity wake lock turns the screen off while something
 * is close to it.
 */
public class ProximityServiceHelper {

	public static PowerManager.WakeLock proximityWakeLock;

	public static void startService(Context context) {
		try {
			if (proximityWakeLock == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zeo:proximity");
				proximityWakeLock.setReferenceCounted(false);
			}
			if (!proximityWakeLock.isHeld()) {
				proximityWakeLock.acquire();
			}
		} catch (Exception e) {
		}
	}

	public static void stopService(Context context) {
		try {
			if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
				proximityWakeLock.release();
			}
		} catch (Exception e) {
		}
	}
}
