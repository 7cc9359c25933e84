/*
 * Drives StartActivity's login form with the helpers of DialerTestBase and checks what each
 * outcome leaves behind: the settings stored in "user_acc_pref", the toast, alert or progress
 * dialog shown, and whether MainActivity gets started. The opcode sent is picked per test by
 * setting SettingsActivity.OPCODE_WITH_PREFIX before the Login click, because the base resets it
 * to "31050971" before every test. Each opcode selects a different answer from the servers
 * DialerServers starts: settings over SIP, an unknown opcode, silence with an HTTP lookup after
 * it, or a lookup that fails.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.StartActivity;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in by opcode from StartActivity. */
public class LoginTest extends DialerTestBase {

	/**
	 * The file name must match the one the app writes, or every read below returns its default.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
	}

	@Test
	public void opcodeServerSettingsAreStoredAndTheDialerOpens() {
		StartActivity start = startScreen();
		typeLogin(start, "100 1", "pass1001");
		// The progress dialog appears on the click itself, so it is checked before next() waits
		// for the fetch.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// The stored settings are read only after MainActivity was started, which is the point
		// where login has finished.
		next(start, MainActivity.class);
		// The typed "100 1" is stored as "zeo1001": the space is dropped and the prefix added.
		assertEquals("zeo1001", prefs().getString("PREF_USER_NAME", null));
		assertEquals("127.0.0.1:5060", prefs().getString("PREF_OUTBOUND_HOST", null));
		assertEquals("Zeo Dialer", prefs().getString("PREF_HEADER_DATA", null));
		assertEquals("udp_wifi_mode:101", prefs().getString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, null));
		assertEquals("2,3", prefs().getString(ZeoAppContext.PREF_PTIME_FROM_OMS, null));
		// Only the presence of the "swu" key is checked, not the whole balance setup.
		assertTrue(prefs().getString("PREF_OMS_BALANCE_SETUP", "").contains("swu"));
		assertTrue(prefs().getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false));
	}

	@Test
	public void unknownOpcodeKeepsTheForm() {
		// For this opcode the SIP fetch reports an unknown opcode, so the form stays and a toast
		// is shown.
		SettingsActivity.OPCODE_WITH_PREFIX = "31050975";
		StartActivity start = startScreen();
		typeLogin(start, "1001", "pass1001");
		// await idles the main looper on each round, which lets the toast posted after the
		// service's reply appear.
		await("toast", 8000, () -> "Invalid Opcode !".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(start.isFinishing());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void silentOpcodeServerFallsBackToTheHttpLookup() {
		// This opcode gets no SIP answer; the settings asserted below come from the HTTP lookup
		// that follows.
		SettingsActivity.OPCODE_WITH_PREFIX = "31050972";
		StartActivity start = startScreen();
		typeLogin(start, "1001", "pass1001");
		next(start, MainActivity.class);
		assertEquals("127.0.0.1:5060", prefs().getString("PREF_SIP_HOST", null));
		assertEquals("udp_data_mode:102", prefs().getString(ZeoAppContext.PREF_NETWORK_MODE_DATA, null));
		assertEquals("31050972", prefs().getString("PREF_OPCODE", null));

		// an opcode the lookup does not know, and a lookup that does not answer
		SettingsActivity.OPCODE_WITH_PREFIX = "31050973";
		// The same StartActivity is reused; the intent that started the dialer was already taken
		// by next(), so later failures show only as toasts.
		typeLogin(start, "1001", "pass1001");
		// Note the lower-case "opcode" of the lookup's message, unlike "Invalid Opcode !" from the
		// SIP fetch.
		await("invalid toast", 15000, () -> "Invalid opcode !".equals(ShadowToast.getTextOfLatestToast()));
		SettingsActivity.OPCODE_WITH_PREFIX = "31050974";
		typeLogin(start, "1001", "pass1001");
		await("no pin toast", 15000, () -> "Sorry, Cannot obtain Brand Pin".equals(ShadowToast.getTextOfLatestToast()));
		// The default of true means the assertion fails if the key is missing, so the failed login
		// must have written false.
		assertFalse(prefs().getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true));
	}

	@Test
	public void lookupAnswerThatDoesNotParseKeepsTheForm() {
		// silent over SIP; the lookup's ptime values hold a single field
		SettingsActivity.OPCODE_WITH_PREFIX = "31050977";
		StartActivity start = startScreen();
		typeLogin(start, "1001", "pass1001");
		await("no pin toast", 15000, () -> "Sorry, Cannot obtain Brand Pin".equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog must be dismissed on failure, not left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void closingAfterTheServiceWentAwayReleasesItsBindingAndReceiver() {
		// Built by hand rather than through startScreen, so the controller can drive pause, stop
		// and destroy.
		ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity start = screen.get();
		await("service bound", 5000, () -> start.serviceBound);
		// Calls the disconnect callback directly; destroy must still unbind and unregister after
		// it.
		start.serviceConnection.onServiceDisconnected(new ComponentName(app, SipService.class));
		screen.pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.com.mabrookfone.ua.startreceiver")));
	}

	@Test
	public void missingCredentialsOrNetworkStopTheLogin() {
		StartActivity start = startScreen();
		// An empty user name stops at the alert before any network check.
		typeLogin(start, "", "pass1001");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please enter credentials !", shadowOf(dialog).getMessage().toString());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app reads as no connection; the toast is there right
		// after the click, because click() idles the looper.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		typeLogin(start, "1001", "pass1001");
		assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void loginAsksForPermissionsAndGoesOnOnceGranted() {
		// Undoes the base's grants, so Login has to ask for all three permissions.
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE);
		StartActivity start = startScreen();
		typeLogin(start, "1001", "pass1001");
		// The user name is already stored when the permission request is made, although the dialer
		// has not started.
		assertEquals("zeo1001", prefs().getString("PREF_USER_NAME", null));
		assertEquals(106, shadowOf(start).getLastRequestedPermission().requestCode);
		String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
		assertEquals(3, asked.length);

		// Robolectric does not deliver the result, so the grant is made in the shadow and the
		// callback called with the same request code and list.
		shadowOf(app).grantPermissions(asked);
		int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED};
		start.onRequestPermissionsResult(106, asked, granted);
		next(start, MainActivity.class);
	}

	@Test
	public void autoLoginGoesStraightToTheDialer() {
		// commit writes at once, so StartActivity finds these values during setup.
		prefs().edit().putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true).putString("PREF_OPCODE", "31050971")
				.putString("PREF_USER_NAME", "zeo1001").putString("PREF_OUTBOUND_HOST", "127.0.0.1:5060")
				.putString("PREF_SIP_HOST", "127.0.0.1:5060").commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// With auto-login set, StartActivity finishes during setup instead of showing the form.
		assertTrue(start.isFinishing());
		assertNotNull(next(start, MainActivity.class));
	}
}
