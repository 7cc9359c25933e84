/*
 * Talks to SipService through its binder as the activities do, and checks the broadcasts it sends
 * back for settings fetch, registration, balance and calls. A receiver registered in @Before
 * collects every intent of the three actions into a list; signal() idles the main looper until one
 * with the wanted action and Signal_type shows up, removes it and returns it, so each expected
 * broadcast is used once, in arrival order. The user name, opcode or dialled number in each
 * request picks how the servers started by DialerTestBase answer, and the assertions fix the
 * status codes and reasons the service reports.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The SIP jobs (fetch, register, balance, invite) as SipService runs them for its binder. */
public class SipServiceTest extends DialerTestBase {

	/**
	 * These must match the service's action strings character for character, or the filter
	 * receives nothing.
	 */
	static final String START = "com.com.mabrookfone.ua.startreceiver";
	static final String HOME = "com.mabrookfone.ua.homereceiver";
	static final String IN_CALL = "com.mabrookfone.ua.incallreceiver";

	/**
	 * Filled by the receiver and drained by signal(), both on the main looper thread, so a plain
	 * ArrayList suffices.
	 */
	private final List<Intent> received = new ArrayList<>();
	private ISipServiceInterface sip;

	@Before
	public void bindService() {
		IntentFilter filter = new IntentFilter(START);
		filter.addAction(HOME);
		filter.addAction(IN_CALL);
		// RECEIVER_NOT_EXPORTED still lets broadcasts sent from within the app itself arrive.
		ContextCompat.registerReceiver(app, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		// The base already maps SipService's component to the service's binder, so the connection
		// is delivered when await idles the looper.
		app.bindService(new Intent(app, SipService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// kept where the app keeps it, so the base's @After shuts the service down
				SettingsActivity.mainISipService = sip = ISipServiceInterface.Stub.asInterface(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		await("service bound", 5000, () -> sip != null);
	}

	/** The next broadcast of the action and signal type, in the order the service sent them. */
	private Intent signal(String action, int type, long millis) {
		Intent[] next = new Intent[1];
		await(action + " type " + type, millis, () -> {
			for (Intent intent : received) {
				// An intent without Signal_type reads as 0 and matches no wanted type.
				if (action.equals(intent.getAction()) && intent.getIntExtra("Signal_type", 0) == type) {
					// Removing while iterating is fine because the loop returns at once; it keeps
					// one broadcast from satisfying two expectations.
					received.remove(intent);
					next[0] = intent;
					return true;
				}
			}
			return false;
		});
		return next[0];
	}

	private void register(String user, String password, int status, String reason, String balance) throws Exception {
		// Opcode and both hosts stay fixed; only user and password choose the server's answer.
		sip.register(user, password, "Test User", "31050971", "127.0.0.1:5060", "127.0.0.1:5060", "1");
		Intent intent = signal(HOME, ZeoAppContext.SIG_TYPE_REGISTER, 8000);
		assertEquals(status, intent.getIntExtra("sig_status", 0));
		assertEquals(reason, intent.getStringExtra("sig_reason"));
		// An empty balance is expected whenever the register reply carries none.
		assertEquals(balance, intent.getStringExtra("Signal_sip_bal"));
	}

	private void call(String reason, int callStatus, int status) {
		Intent intent = signal(IN_CALL, ZeoAppContext.SIG_TYPE_INVITE, 8000);
		assertEquals(reason, intent.getStringExtra("sig_reason"));
		assertEquals(callStatus, intent.getIntExtra("SIG_CALL_STATUS", 0));
		assertEquals(status, intent.getIntExtra("sig_status", 0));
	}

	@Test
	public void fetchReportsSettingsUnknownOpcodeAndTimeout() throws Exception {
		sip.fetchOpcode(SettingsActivity.OPCODE_FETCH_IP, "31050971");
		Intent ok = signal(START, ZeoAppContext.SIG_TYPE_FETCH, 5000);
		assertEquals(3000, ok.getIntExtra("sig_status", 0));
		// The settings arrive as a JSON string in "udpresponse"; omsSettings and balSetup inside
		// it are JSON strings again and are parsed a second time.
		JSONObject settings = new JSONObject(ok.getStringExtra("udpresponse"));
		assertEquals("127.0.0.1:5060", settings.getString("outBound"));
		assertEquals("127.0.0.1:5060", settings.getString("outdu"));
		assertEquals("Zeo Dialer", settings.getString("header"));
		assertEquals("udp_wifi_mode:101", new JSONObject(settings.getString("omsSettings")).getString("wifi"));
		assertEquals("http://127.0.0.1:8089/balance?u=$u&p=$p",
				new JSONObject(settings.getString("balSetup")).getString("swu"));
		// The same fetch result is also broadcast to IN_CALL with an identical payload.
		assertEquals(ok.getStringExtra("udpresponse"),
				signal(IN_CALL, ZeoAppContext.SIG_TYPE_FETCH, 1000).getStringExtra("udpresponse"));

		sip.fetchOpcode(SettingsActivity.OPCODE_FETCH_IP, "31050975");
		Intent unknown = signal(START, ZeoAppContext.SIG_TYPE_FETCH, 5000);
		assertEquals(3001, unknown.getIntExtra("sig_status", 0));
		// A failed fetch carries "emptyRes" instead of settings.
		assertEquals("emptyRes", unknown.getStringExtra("udpresponse"));

		// a 200 that lacks one of the settings' headers (here ptime) is a failure, not silence
		sip.fetchOpcode(SettingsActivity.OPCODE_FETCH_IP, "31050976");
		assertEquals(3001, signal(START, ZeoAppContext.SIG_TYPE_FETCH, 5000).getIntExtra("sig_status", 0));

		long sent = System.currentTimeMillis();
		sip.fetchOpcode(SettingsActivity.OPCODE_FETCH_IP, "31050972");
		assertEquals(3002, signal(START, ZeoAppContext.SIG_TYPE_FETCH, 8000).getIntExtra("sig_status", 0));
		// The 3002 result arrives only after at least 3.5 s, so the service waits out its timeout
		// instead of failing at once.
		assertTrue(System.currentTimeMillis() - sent >= 3500);
	}

	@Test
	public void registerReportsBalanceRefusalsAndTimeout() throws Exception {
		// Each call gives user, password, expected sig_status, reason and balance; only the first
		// reply carries a balance.
		register("zeo1001", "pass1001", 3010, "200 OK", "$ 12.75");
		register("zeo1001", "wrong", 3011, "403 Forbidden", "");
		register("zeo1003", "pass1003", 520, "520 Expired", "");
		register("zeo1004", "pass1004", 522, "522 Limit Exceed", "");
		register("zeo1005", "pass1005", 3020, "500 Server Error", "");
		// This user gets no answer at all, reported as "Timeout" with 3012.
		register("zeo1006", "pass1006", 3012, "Timeout", "");
	}

	@Test
	public void balanceIsFetchedForTheUserOfTheUrl() throws Exception {
		// zeo1002's register reply has no balance, so the balance checked below can only come from
		// fetchBalance.
		register("zeo1002", "pass1002", 3010, "200 OK", "");
		// as right after binding, before init's thread has built the balance handler
		SipService.sipBalance.shutdown();
		SipService.sipBalance = null;
		// as MainActivity.getBalance builds it from the "swu" template
		sip.fetchBalance("http://127.0.0.1:8089/balance?u=zeo1002&p=pass1002&o=31050971");
		Intent balance = signal(HOME, ZeoAppContext.SIG_TYPE_BALANCE, 5000);
		assertEquals(4000, balance.getIntExtra("sig_status", 0));
		// The balance differs from the "$ 12.75" of zeo1001's register reply, so it comes from the
		// URL's user.
		assertEquals("$ 7.5", balance.getStringExtra("Signal_sip_bal"));

		sip.fetchBalance("http://127.0.0.1:8089/balance?u=zeo9999&p=x&o=31050971");
		// An unknown user in the URL yields status 4001.
		assertEquals(4001, signal(HOME, ZeoAppContext.SIG_TYPE_BALANCE, 5000).getIntExtra("sig_status", 0));
	}

	@Test
	public void callsConnectEndAndAreRefused() throws Exception {
		register("zeo1001", "pass1001", 3010, "200 OK", "$ 12.75");
		// Loads the mode and ptime that the fetch reports for opcode 31050971 before any call is
		// made.
		sip.loadSettings("udp_wifi_mode:101", "2,3", 2, 1, 30, false, false, false, 50, 40);

		sip.makeCall("1234");
		// Each call() takes the next IN_CALL broadcast in order: two progress reports with 3014,
		// then Connected with 3015.
		call("Ringing", 3027, 3014);
		call("Session in progress", 3027, 3014);
		call("Connected", 3027, 3015);
		assertTrue(sip.isActiveCall());
		sip.hangUp();
		// A local hang-up is reported with call status 3026 and status 3017.
		call("Call Closed", 3026, 3017);

		sip.makeCall("0123");
		call("Ringing", 3027, 3014);
		call("Session in progress", 3027, 3014);
		call("Connected", 3027, 3015);
		// Here the far side ends the call, reported as "bye" with the same codes as a local close.
		call("bye", 3026, 3017);

		// Each row holds dialled number, reason and sig_status; every refusal arrives as a single
		// broadcast with call status 3026 and no ringing first.
		String[][] refusals = {{"4861", "Busy Here", "3022"}, {"5201", "Contact Admin", "520"},
				{"5211", "Reset", "521"}, {"5221", "Limit Exceed", "522"}, {"5241", "Update Dialer", "524"}};
		for (String[] refusal : refusals) {
			sip.makeCall(refusal[0]);
			call(refusal[1], 3026, Integer.parseInt(refusal[2]));
		}

		sip.makeCall("8123");
		call("Ringing", 3027, 3014);
		call("Session in progress", 3027, 3014);
		sip.hangUp();
		// Hanging up before the answer gives "Request Terminated" with 3022, the same status as
		// the busy refusal.
		call("Request Terminated", 3026, 3022);
	}
}
