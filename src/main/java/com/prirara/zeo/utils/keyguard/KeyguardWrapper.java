package com.prirara.zeo.utils.keyguard;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Keyguard handling during a call: lock() takes the keyguard lock, so the keyguard stays off while
 * the call screen shows, and unlock() gives it back. Failures are ignored.
 */
public class KeyguardWrapper {

	public KeyguardManager.KeyguardLock keyguardLock;

	private KeyguardWrapper(Context context) {
		try {
			KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("zeo");
		} catch (Exception e) {
		}
	}

	public static KeyguardWrapper getKeyguardManager(Context context) {
		return new KeyguardWrapper(context);
	}

	public void lock() {
		try {
			keyguardLock.disableKeyguard();
		} catch (Exception e) {
		}
	}

	public void unlock() {
		try {
			keyguardLock.reenableKeyguard();
		} catch (Exception e) {
		}
	}
}
