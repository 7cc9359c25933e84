/*
 * Drives MainActivity's dial pad and CallLandingActivity through whole calls, where the number
 * dialed selects the outcome each test expects. A call can connect, be ended by the far side, be
 * refused with a reason, trigger a settings refetch, or turn into a new registration. Tests wait
 * on R.id.call_status and SipService state because signalling runs asynchronously. They also check
 * the foreground notification, the in-call button icons, UdpAudio's mute flag and the volume
 * settings in SettingsActivity.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dial pad, calls, and the in-call controls. */
public class CallTest extends DialerTestBase {

	/** One contact, "Ann", whose number is written with punctuation. */
	public static class Contacts extends ContentProvider {
		/**
		 * Any URI under Phone.CONTENT_URI gets a single NUMBER column holding the punctuated
		 * number. Every other URI gets the one contact row, id 7 with a phone flag of "1", so a
		 * contact lookup and its phone lookup both succeed whatever the selection.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
				phones.addRow(new Object[]{"+1 (555) 010-2000"});
				return phones;
			}
			MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
					ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.PHOTO_URI});
			contacts.addRow(new Object[]{"7", "1", "Ann", null});
			return contacts;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: insert returns no URI, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void press(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static String field(Activity activity) {
		return ((EditText) activity.findViewById(R.id.dailedNumber)).getText().toString();
	}

	private static int icon(Activity activity, int id) {
		// Gives the drawable resource the button's image was created from, so icon states can be
		// compared with R.drawable ids.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Types the number into the dialer and presses call. */
	private static CallLandingActivity dial(MainActivity main, String number) {
		((EditText) main.findViewById(R.id.dailedNumber)).setText(number);
		// The number was set in one go rather than keyed in, so this press calls it as a whole and
		// the call screen must open.
		press(main, R.id.phone_dial);
		return next(main, CallLandingActivity.class);
	}

	private static void awaitStatus(CallLandingActivity call, String status) {
		await(status, 10000, () -> status.equals(text(call, R.id.call_status)));
	}

	@Test
	public void dialPadEditsTheNumber() {
		MainActivity main = loginRegistered("1001", "pass1001");
		EditText number = main.findViewById(R.id.dailedNumber);
		press(main, R.id.num_one);
		press(main, R.id.num_two);
		press(main, R.id.num_three);
		number.setSelection(1);
		// Keys insert at the cursor: with 123 and the cursor after the 1, pressing 9 gives 1923
		// and leaves the cursor at 2, after the 9.
		press(main, R.id.num_nine);
		assertEquals("1923", field(main));
		assertEquals(2, number.getSelectionStart());

		// Delete removes the character before the cursor, here the 9; with 0 to 2 selected it
		// removes the selection, so 123 becomes 3.
		press(main, R.id.backDelete);
		assertEquals("123", field(main));
		number.setSelection(0, 2);
		press(main, R.id.backDelete);
		assertEquals("3", field(main));
		for (int i = 0; i < 20; i++) {
			press(main, R.id.num_hash);
		}
		// Twenty presses after "3" still leave 15 characters, so the field stops growing at that
		// length.
		assertEquals(15, field(main).length());
		main.findViewById(R.id.backDelete).performLongClick();
		assertEquals("", field(main));

		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		click(main, "Contacts");
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// Picking contact 7 fills the field with digits only, so "+1 (555) 010-2000" becomes
		// "15550102000".
		assertEquals("15550102000", field(main));
	}

	@Test
	public void callConnectsAndHangsUp() {
		MainActivity main = loginRegistered("1001", "pass1001");
		CallLandingActivity call = dial(main, "5551234");
		assertEquals("5551234", text(call, R.id.caller_number));
		// The name line shows the dialed number as well.
		assertEquals("5551234", text(call, R.id.caller_name));
		await("ringing", 10000, () -> text(call, R.id.call_status).startsWith("Ringing"));
		// The ringing status is matched by prefix, and the service must then show a foreground
		// call notification.
		await("call notification", 10000, () -> shadowOf(service).getLastForegroundNotification() != null);

		awaitStatus(call, "Connected");
		// the window turning visible, which Robolectric does not report to the timer
		call.findViewById(R.id.call_Timer).dispatchWindowVisibilityChanged(View.VISIBLE);
		// After 2.5 s of main-looper time the timer reads 00:02, counting whole seconds only.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("00:02", text(call, R.id.call_Timer));
		assertTrue(SipService.sipInvite.isActiveCall());

		// Hanging up finishes the screen and sets MainActivity back to Registered at once; the
		// test then waits for the call to go inactive and checks the service left the foreground.
		click(call, "End call");
		assertTrue(call.isFinishing());
		assertEquals("Registered", text(main, R.id.statusTxt));
		await("call closed", 5000, () -> !SipService.sipInvite.call.isActive());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void remoteHangUpClosesTheCall() {
		MainActivity main = loginRegistered("1001", "pass1001");
		CallLandingActivity call = dial(main, "0551234");
		awaitStatus(call, "Connected");
		// 0551234 connects and is then ended by the far side, which finishes the screen with
		// status bye and leaves the account registered.
		await("remote bye", 10000, call::isFinishing);
		assertEquals("bye", text(call, R.id.call_status));
		assertEquals("Registered", text(main, R.id.statusTxt));
	}

	@Test
	public void refusedCallsCloseWithTheirReason() {
		MainActivity main = loginRegistered("1001", "pass1001");
		CallLandingActivity busy = dial(main, "4861234");
		// 4861234 is refused, and the screen closes showing the refusal reason.
		await("refused", 10000, busy::isFinishing);
		assertEquals("Busy Here", text(busy, R.id.call_status));

		dial(main, "5241234");
		// 5241234 and 5221234 each end in an alert dialog. The second wait matches on the message
		// because the first dialog stays the latest until the new one shows.
		await("update dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(" Update Dialer , New Version Available !",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		dial(main, "5221234");
		await("limit dialog", 10000, () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.equals(" Call Limit Exceeds , pls try after sometimes !"));

		// a reset fetches the opcode settings again, then closes
		CallLandingActivity reset = dial(main, "5211234");
		// 5211234 shows progressDialog while the opcode settings are fetched again, then finishes
		// with the dialog dismissed.
		await("reset dialog", 10000, () -> reset.progressDialog != null);
		await("refetched", 10000, reset::isFinishing);
		assertFalse(reset.progressDialog.isShowing());
	}

	@Test
	public void resetWhoseLookupAnswerDoesNotParseClosesTheScreen() {
		MainActivity main = loginRegistered("1001", "pass1001");
		// silent over SIP; the lookup's ptime values hold a single field
		SettingsActivity.OPCODE_VALUE = SettingsActivity.OPCODE_WITH_PREFIX = "31050977";
		CallLandingActivity reset = dial(main, "5211234");
		await("reset dialog", 10000, () -> reset.progressDialog != null);
		// Even when the lookup answer cannot be parsed, the screen must close and dismiss its
		// dialog; this wait is longer than in the parsed case.
		await("closed", 15000, reset::isFinishing);
		assertFalse(reset.progressDialog.isShowing());
	}

	@Test
	public void changedSimRegistersAgainInsteadOfCalling() {
		MainActivity main = loginRegistered("1001", "pass1001");
		// A non-empty TEMP_NEWCODE turns the dial into a new registration: ReRegistering... with a
		// progress dialog and no invite, then the screen closes and the code is cleared.
		ZeoAppContext.TEMP_NEWCODE = "42402";
		CallLandingActivity call = dial(main, "5551234");
		assertEquals("ReRegistering...", text(call, R.id.call_status));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		await("closed", 10000, call::isFinishing);
		assertNull(SipService.sipInvite);
		assertEquals("", ZeoAppContext.TEMP_NEWCODE);
	}

	@Test
	public void wifiOnlyDeviceOffWifiRegistersAgainInsteadOfCalling() {
		MainActivity main = loginRegistered("1001", "pass1001");
		// a Wi-Fi-only tablet has no mobile network, and its Wi-Fi is down
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With no network to call over, dialing takes the same re-registration path and closes the
		// screen.
		CallLandingActivity call = dial(main, "5551234");
		assertEquals("ReRegistering...", text(call, R.id.call_status));
		await("closed", 10000, call::isFinishing);
	}

	@Test
	public void inCallControlsWork() {
		MainActivity main = loginRegistered("1001", "pass1001");
		CallLandingActivity call = dial(main, "5551234");
		awaitStatus(call, "Connected");

		press(call, R.id.call_mute);
		// Each mute press flips UdpAudio.micOn and swaps the button icon.
		assertFalse(UdpAudio.micOn);
		assertEquals(R.drawable.ic_mic_disable, icon(call, R.id.call_mute));
		press(call, R.id.call_mute);
		assertTrue(UdpAudio.micOn);
		assertEquals(R.drawable.ic_mic, icon(call, R.id.call_mute));

		press(call, R.id.call_loud);
		// The speakerphone state is awaited rather than asserted at once; a second press puts back
		// the normal icon.
		await("speaker", 5000, () -> SettingsActivity.am.isSpeakerphoneOn());
		assertEquals(R.drawable.ic_speaker, icon(call, R.id.call_loud));
		press(call, R.id.call_loud);
		assertEquals(R.drawable.ic_speaker_normal, icon(call, R.id.call_loud));

		press(call, R.id.call_bluetooth);
		// With no Bluetooth headset connected, the button shows a toast.
		assertEquals("Bluetooth Headset Not Connected", ShadowToast.getTextOfLatestToast());

		press(call, R.id.call_keypad);
		assertEquals(View.VISIBLE, call.findViewById(R.id.Num_layout).getVisibility());
		assertEquals(R.drawable.ic_keypad_on, icon(call, R.id.call_keypad));
		press(call, R.id.num_five);
		press(call, R.id.num_hash);
		// While the keypad is shown, digit keys write into the call screen's own number field.
		assertEquals("5#", field(call));
		click(call, "Hide keypad");
		// Hiding leaves the keypad INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, call.findViewById(R.id.Num_layout).getVisibility());

		click(call, "Volume");
		CheckBox mic = call.volumeDialog.findViewById(R.id.checkbox_MicBooster);
		mic.performClick();
		// The booster checkbox sets both the static flag and the stored preference.
		assertTrue(SettingsActivity.enable_mic_vol_boost);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false));
		SeekBar volume = call.volumeDialog.findViewById(R.id.seek_volume);
		assertTrue(volume.isEnabled());
		volume.setProgress(250);
		// A volume of 250 gives a boost factor of 1.25.
		assertEquals(1.25, SettingsActivity.volume_boost, 0.001);

		// Ends the call before the test returns.
		click(call, "End call");
	}
}
