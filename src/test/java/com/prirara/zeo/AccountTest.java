/*
 * Drives MainActivity through login, registration outcomes and the navigation drawer, checking the
 * status text, both balance views, the auto-login flag in user_acc_pref and which screen opens
 * next. Each test logs in with a username and password whose outcome it expects, then waits on the
 * views or on SipService.sipRegister, because those results arrive after the activity is up.
 * Sign-out, reset, a wrong password and an expired account all end on StartActivity with the
 * auto-login flag turned false.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;

import com.google.android.material.navigation.NavigationView;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.AboutActivity;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.PrivacypolicyActiviy;
import com.prirara.zeo.ui.SettingsPreferenceActivity;
import com.prirara.zeo.ui.StartActivity;
import com.prirara.zeo.ui.myaccount;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration, balance and the drawer on MainActivity. */
public class AccountTest extends DialerTestBase {

	/**
	 * Reads the flag with a false default, so a removed key and a cleared flag look the same; the
	 * tests use it to tell whether a path signed the account out.
	 */
	private boolean autoLogin() {
		return app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE)
				.getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
	}

	@Test
	public void registrationShowsStatusHeaderUserAndTheBalanceItCarries() {
		MainActivity main = loginRegistered("1001", "pass1001");
		assertEquals("Zeo Dialer", main.getSupportActionBar().getTitle().toString());
		// The drawer header shows the username with a zeo prefix, so user 1001 appears as zeo1001.
		assertEquals("zeo1001", text(main, R.id.phonenumber_navigation));
		// The balance is set after registration completes, so the main view is awaited first and
		// the drawer's copy is checked only once it has arrived.
		await("balance", 5000, () -> "$ 12.75".equals(text(main, R.id.balanceTxt)));
		assertEquals("$ 12.75", text(main, R.id.navMenuBalanceTxt));
	}

	@Test
	public void balanceIsFetchedWhenTheRegistrationCarriesNone() {
		MainActivity main = loginRegistered("1002", "pass1002");
		// The wait is longer than above because this balance comes from a separate fetch rather
		// than from the registration reply.
		await("balance", 8000, () -> "$ 7.5".equals(text(main, R.id.balanceTxt)));
		assertEquals("$ 7.5", text(main, R.id.navMenuBalanceTxt));
	}

	@Test
	public void wrongPasswordSignsOut() {
		// A wrong password ends on StartActivity: the toast, the status text and a cleared
		// auto-login flag are checked, and MainActivity finishes while StartActivity stays open.
		MainActivity main = login("1001", "wrong");
		StartActivity start = next(main, StartActivity.class);
		assertTrue(ShadowToast.showedToast("Username / Password Wrong "));
		assertEquals("Password Wrond", text(main, R.id.statusTxt));
		assertFalse(autoLogin());
		assertTrue(main.isFinishing());
		assertFalse(start.isFinishing());
	}

	@Test
	public void registrationFailuresShowTheirReason() {
		// Each pair is a username and the status its failed registration must show; unlike the
		// expired account below, these leave MainActivity open.
		String[][] outcomes = {{"1005", "Server Error"}, {"1004", "Limit Exceed"}, {"1006", "Timeout"}};
		for (String[] outcome : outcomes) {
			MainActivity main = login(outcome[0], "pass" + outcome[0]);
			// Each case logs in afresh, so each status comes from its own registration attempt,
			// with up to 10 s to appear.
			await(outcome[1], 10000, () -> outcome[1].equals(text(main, R.id.statusTxt)));
			assertFalse(main.isFinishing());
		}
		// an expired account is reset to the login screen
		MainActivity main = login("1003", "pass1003");
		next(main, StartActivity.class);
		assertEquals("Signal Expired", ShadowToast.getTextOfLatestToast());
		assertFalse(autoLogin());
	}

	@Test
	public void drawerOpensTheAccountScreens() throws Exception {
		MainActivity main = loginRegistered("1001", "pass1001");
		await("balance", 5000, () -> "$ 12.75".equals(text(main, R.id.balanceTxt)));
		// The drawer opens without animation, so its items can be clicked at once.
		MainActivity.mDrawerLayout.openDrawer(Gravity.LEFT, false);

		click(main, "My account");
		myaccount account = next(main, myaccount.class);
		assertEquals("zeo1001", text(account, R.id.userNameTxt));
		assertEquals("TestUser", text(account, R.id.dispNameTxt));
		assertEquals("$ 12.75", text(account, R.id.accountBalanceTxt));
		click(main, "About");
		assertTrue(text(next(main, AboutActivity.class), R.id.versionTxt).contains("5.0.10"));
		click(main, "Privacy policy");
		next(main, PrivacypolicyActiviy.class);

		((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
		SettingsPreferenceActivity settings = next(main, SettingsPreferenceActivity.class);
		// Settings changes are written through at once: the booster as a boolean and the speaker
		// volume as the string "250", not a number.
		settings.micBooster.performClick();
		settings.spkVolume.setProgress(250);
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(defaults.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false));
		assertEquals("250", defaults.getString(SettingsActivity.SPK_VOLUME, null));

		// exit asks first, then unregisters
		click(main, "Exit");
		// Exit must ask first; only the positive button unregisters, which shows as
		// SipService.sipRegister becoming null.
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to Exit ?", shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("unregistered", 5000, () -> SipService.sipRegister == null);
	}

	@Test
	public void signOutAndResetReturnToTheLogin() {
		// Sign-out clears auto-login, the next login sets it again, and Reset clears it once more,
		// each time landing on StartActivity.
		MainActivity main = loginRegistered("1001", "pass1001");
		((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_signout, 0);
		next(main, StartActivity.class);
		assertFalse(autoLogin());

		MainActivity again = loginRegistered("1001", "pass1001");
		assertTrue(autoLogin());
		MainActivity.mDrawerLayout.openDrawer(Gravity.LEFT, false);
		click(again, "Reset");
		next(again, StartActivity.class);
		assertFalse(autoLogin());

		// Unregister leaves the activity open and only drops the registration; Shut down then
		// finishes MainActivity.
		click(again, "Unregister");
		await("unregistered", 5000, () -> SipService.sipRegister == null);
		click(again, "Shut down");
		assertTrue(again.isFinishing());
	}
}
