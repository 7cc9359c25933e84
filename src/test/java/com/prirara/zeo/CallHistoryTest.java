/*
 * Places calls from the dialer, or writes rows straight through CallLogHelper, then opens the
 * History screen from MainActivity. The tests check the per-number list with its call counts,
 * clear-all, the detail sheet, and how a picked number comes back into the dial field. The history
 * screen returns its pick as an activity result, which returnTo relays to MainActivity so the
 * dialer can fill R.id.dailedNumber. The detail-sheet tests install CallTest.Contacts as the
 * contacts provider before opening the sheet.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.Fragment.CallHistoryDetailFragment;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The call history written by finished calls, and the ways it hands a number back to the dialer. */
public class CallHistoryTest extends DialerTestBase {

	/**
	 * Indexed by digit value, so KEYS[digit - '0'] maps '0' to num_zero through '9' to num_nine;
	 * any other character would index outside the array.
	 */
	private static final int[] KEYS = {R.id.num_zero, R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_four,
			R.id.num_five, R.id.num_six, R.id.num_seven, R.id.num_eight, R.id.num_nine};

	/** Types the number on the dial keys (when given), presses call, and ends the call once connected. */
	private static void call(MainActivity main, String digits) {
		// With an empty string nothing is typed, and call is pressed on whatever the field already
		// holds.
		for (char digit : digits.toCharArray()) {
			main.findViewById(KEYS[digit - '0']).performClick();
		}
		main.findViewById(R.id.phone_dial).performClick();
		CallLandingActivity call = next(main, CallLandingActivity.class);
		await("Connected", 10000, () -> "Connected".equals(text(call, R.id.call_status)));
		click(call, "End call");
		assertTrue(call.isFinishing());
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Finishing alone does not run the later lifecycle here, so pause, stop and destroy are
		// driven by hand. The finished call is written to the log in onDestroy, and the wake lock
		// must be released by then.
		instrumentation.callActivityOnPause(call);
		instrumentation.callActivityOnStop(call);
		instrumentation.callActivityOnDestroy(call);
		assertFalse("wake lock kept", call.wakeLock.isHeld());
	}

	/** Writes a finished call the way CallLandingActivity.onDestroy does. */
	private void logCall(String number) {
		// Each call adds its own row, so logging a number twice makes its history row count two
		// calls.
		new CallLogHelper(app).insertCallLog(number, number, 1, "00:05");
	}

	private static CallHistoryFragment history(MainActivity main) {
		click(main, "History");
		return next(main, CallHistoryFragment.class);
	}

	private static View row(ListView list, String number) {
		// Only rows laid out as children are searched; a missing number fails the test with its
		// name instead of returning null.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (number.equals(((TextView) row.findViewById(R.id.calllog_number)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row for " + number);
	}

	/** Hands the finished history screen's result to the dialer, as Android does. */
	private static void returnTo(MainActivity main, CallHistoryFragment history) {
		assertTrue(history.isFinishing());
		ShadowActivity shadow = shadowOf(history);
		// Delivers the finished screen's result code and data to MainActivity with the history
		// intent as the request, as returning from that screen would.
		shadowOf(main).receiveResult(history.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	@Test
	public void finishedCallsAreListedPerNumberAndRedialAndRowTapFillTheDialer() {
		MainActivity main = loginRegistered("1001", "pass1001");
		call(main, "123");
		// The field still holds 123 after the first call, so pressing call with nothing typed
		// calls 123 again, which is why its row later shows (2). The long press then clears the
		// field before 456.
		call(main, "");
		main.findViewById(R.id.backDelete).performLongClick();
		call(main, "456");

		// call pressed with an empty field fills in the last number called, and places no call
		main.findViewById(R.id.backDelete).performLongClick();
		main.findViewById(R.id.phone_dial).performClick();
		assertEquals("456", text(main, R.id.dailedNumber));
		assertNull(shadowOf(main).getNextStartedActivity());

		CallHistoryFragment history = history(main);
		// There are two rows, one per number, each with its call count in brackets.
		assertEquals(2, history.listView.getCount());
		assertEquals("(2)", ((TextView) row(history.listView, "123").findViewById(R.id.calllog_times)).getText().toString());
		assertEquals("(1)", ((TextView) row(history.listView, "456").findViewById(R.id.calllog_times)).getText().toString());

		View tapped = row(history.listView, "123");
		// Tapping a row finishes the history screen with that number, which returnTo hands to the
		// dialer field.
		history.listView.performItemClick(tapped, history.listView.getPositionForView(tapped), 0);
		returnTo(main, history);
		assertEquals("123", text(main, R.id.dailedNumber));
	}

	@Test
	public void clearAllEmptiesTheListAndTheLog() {
		logCall("123");
		logCall("456");
		MainActivity main = login("1001", "pass1001");
		CallHistoryFragment history = history(main);
		assertEquals(2, history.listView.getCount());

		// The options menu is inflated into a PopupMenu's menu. Clear all must be handled, empty
		// the adapter, show the empty view and delete every stored row.
		Menu menu = new PopupMenu(history, history.listView).getMenu();
		history.onCreateOptionsMenu(menu);
		assertTrue(history.onOptionsItemSelected(menu.findItem(R.id.action_clear_all)));
		assertEquals(0, history.listView.getCount());
		assertEquals(View.VISIBLE, history.findViewById(R.id.empty).getVisibility());
		assertEquals(0, new CallLogHelper(app).getCallLogListCount());
	}

	@Test
	public void detailSheetListsTheNumbersCallsAndItsCallButtonFillsTheDialer() {
		Robolectric.setupContentProvider(CallTest.Contacts.class, ContactsContract.AUTHORITY);
		logCall("123");
		logCall("456");
		// 123 is logged twice around one call to 456, so the sheet for 123 must list exactly its
		// own two calls.
		logCall("123");
		MainActivity main = login("1001", "pass1001");
		CallHistoryFragment history = history(main);

		row(history.listView, "123").findViewById(R.id.calllog_detail).performClick();
		// The sheet is added through the fragment manager after the click, so the test waits for
		// its tag.
		await("detail sheet", 2000, () -> history.getSupportFragmentManager().findFragmentByTag("callHistoryDetail") != null);
		CallHistoryDetailFragment sheet = (CallHistoryDetailFragment)
				history.getSupportFragmentManager().findFragmentByTag("callHistoryDetail");
		assertTrue(sheet.getDialog().isShowing());
		assertEquals(2, sheet.phoneListView.getCount());
		assertEquals("123", sheet.detailAdapter.getItem(0).getContactNo());
		assertEquals("123", sheet.detailAdapter.getItem(1).getContactNo());

		sheet.detailView.findViewById(R.id.fab_call_history).performClick();
		returnTo(main, history);
		assertEquals("123", text(main, R.id.dailedNumber));
	}

	@Test
	public void detailSheetKeepsItsNumberWhenTheScreenIsRecreated() {
		Robolectric.setupContentProvider(CallTest.Contacts.class, ContactsContract.AUTHORITY);
		logCall("123");
		logCall("123");
		MainActivity main = login("1001", "pass1001");
		click(main, "History");
		ActivityController<CallHistoryFragment> history = nextController(main, CallHistoryFragment.class);
		row(history.get().listView, "123").findViewById(R.id.calllog_detail).performClick();
		// Runs pending main-thread work so the sheet is really added before the screen is
		// recreated; afterwards the restored sheet must still find both calls to 123.
		shadowOf(Looper.getMainLooper()).idle();

		history.recreate(); // as on rotation
		CallHistoryDetailFragment sheet = (CallHistoryDetailFragment)
				history.get().getSupportFragmentManager().findFragmentByTag("callHistoryDetail");
		assertEquals(2, sheet.phoneListView.getCount());
	}
}
