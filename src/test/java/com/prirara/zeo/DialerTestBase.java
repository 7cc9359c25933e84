package com.prirara.zeo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.StartActivity;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.DialerServers;

/**
 * Runs the app as Android would under Robolectric, against the stand-in servers of stubs/: binds
 * SipService for the activities, grants the permissions, and paces the microphone at real time.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class DialerTestBase {

	protected Application app;
	protected SipService service;

	@Before
	public void startHost() {
		System.setProperty("javax.net.ssl.trustStore", new File("stubs/host/stubs/media-tls.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		startServers();
		// Statics outlive a test in Robolectric's sandbox; the service starts afresh each time.
		SipService.executorThread = null;
		SipService.sipFetch = null;
		SipService.sipBalance = null;
		SipService.sipRegister = null;
		SipService.sipInvite = null;
		DataObject.dataObject = null;
		SettingsActivity.registrationError = false;
		SettingsActivity.OPCODE_WITH_PREFIX = "31050971";
		ZeoAppContext.REGISTER_FROM = "";
		ZeoAppContext.TEMP_NEWCODE = "";

		app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SipService.class);
		service = Robolectric.buildService(SipService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
				service.onBind(intent));
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE);
		// 160 samples of a tone every 20 ms, as a real microphone delivers them
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i * Math.PI / 8));
				}
				try {
					Thread.sleep(sizeInShorts / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				return sizeInShorts;
			}
		});
	}

	@After
	public void stopHost() throws Exception {
		if (SettingsActivity.mainISipService != null) {
			SettingsActivity.mainISipService.shutdown();
			SettingsActivity.mainISipService = null;
		}
		if (SipService.sipFetch != null) SipService.sipFetch.shutdown();
		if (SipService.sipBalance != null) SipService.sipBalance.shutdown();
	}

	/** Starts the stand-in servers, waiting while another test run on this machine holds their ports. */
	private static void startServers() {
		for (int tries = 0; ; tries++) {
			try {
				DialerServers.start();
				return;
			} catch (IllegalStateException busy) {
				if (tries == 300) throw busy;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw busy;
				}
			}
		}
	}

	/** Runs the main looper until the condition holds, or fails after the given time. */
	protected static void await(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the shown view whose text is the given one. */
	protected static void click(Activity activity, String label) {
		View view = find(activity.getWindow().getDecorView(), label);
		assertTrue("no control " + label, view != null);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String label) {
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Starts the launcher screen and waits for its service connection. */
	protected StartActivity startScreen() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		await("service bound", 5000, () -> start.serviceBound);
		return start;
	}

	/** Fills the login form and presses Login. */
	protected static void typeLogin(StartActivity start, String user, String password) {
		((EditText) start.findViewById(R.id.username)).setText(user);
		((EditText) start.findViewById(R.id.password)).setText(password);
		((EditText) start.findViewById(R.id.dispName)).setText("Test User");
		click(start, "Login");
	}

	/** Waits for the activity to start the given screen and starts it as Android would. */
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		return nextController(from, screen).get();
	}

	protected static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> screen) {
		Intent[] started = new Intent[1];
		await(screen.getSimpleName() + " started", 15000, () -> {
			Intent intent = shadowOf(from).getNextStartedActivity();
			while (intent != null && (intent.getComponent() == null
					|| !screen.getName().equals(intent.getComponent().getClassName()))) {
				intent = shadowOf(from).getNextStartedActivity();
			}
			started[0] = intent;
			return intent != null;
		});
		return Robolectric.buildActivity(screen, started[0]).setup();
	}

	/** Logs in as the user would and waits for the dialer to show its registration. */
	protected MainActivity login(String user, String password) {
		StartActivity start = startScreen();
		typeLogin(start, user, password);
		MainActivity main = next(start, MainActivity.class);
		await("service bound", 5000, () -> main.serviceBound);
		return main;
	}

	protected MainActivity loginRegistered(String user, String password) {
		MainActivity main = login(user, password);
		await("Registered", 10000, () -> "Registered".equals(text(main, R.id.statusTxt)));
		return main;
	}
}
