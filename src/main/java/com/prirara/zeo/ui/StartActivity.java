/*
 * Runs the login screen of a SIP calling client: it binds to SipService, listens for fetch
 * broadcasts, fills the form from the "user_acc_pref" preferences and hands off to MainActivity
 * once settings are stored. Login stores the credentials, checks permissions and connectivity,
 * then asks the bound service to fetch settings for SettingsActivity.OPCODE_WITH_PREFIX. A
 * broadcast with status 3000 carries those settings as JSON, which are written to preferences
 * before MainActivity starts. Statuses 3002 and 520 fall back to getAppspotResult, which fetches
 * the same settings over Helper.getOpCode_apps on a background thread. The receiver, the worker
 * thread and login share the static thisStartActivity, appContext and the progressDialog field.
 */
package com.prirara.zeo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirara.zeo.BuildConfig;
import com.prirara.zeo.R;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.SimpleLoggerImpl;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StartActivity extends Activity {
	public Logger logger = new SimpleLoggerImpl(StartActivity.class);
	/**
	 * Set in onCreate; the receiver and the worker thread in getAppspotResult use it to post to
	 * the UI thread, finish this screen and start MainActivity.
	 */
	public static StartActivity thisStartActivity;
	/**
	 * Read from PREF_AUTO_LOGIN in onCreate; together with a stored opcode it lets the form be
	 * skipped.
	 */
	public boolean autoLogin = false;
	/**
	 * Created only in login's permitted branch, so it stays null until the first such login; most
	 * users of it check for null first.
	 */
	public ProgressDialog progressDialog;
	public EditText usernameInput;
	public EditText passwordInput;
	public EditText dispNameInput;
	/**
	 * Application context, used for toasts that may be shown after this screen has finished.
	 */
	public static Context appContext;
	/**
	 * Loaded in onCreate and later checked by onRequestPermissionsResult; login writes preferences
	 * but does not update these statics.
	 */
	public static String user;
	public static String pass;
	public CheckBox auto_login = null;
	public CheckBox showpassword = null;

	/**
	 * Null means no opcode has been stored yet; onUDPFetchClick and getAppspotResult write
	 * PREF_OPCODE.
	 */
	public static String opcodeVal;
	public static String dispName;
	public static String phNo;

	public static String ptimeString;

	/* Global Sip Service */
	public Intent serviceIntent;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; serviceBound follows the
	 * same state.
	 */
	public ISipServiceInterface sipService;
	public boolean serviceBound = false;
	public SharedPreferences prefs = null;

	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			logger.i("Sip service for start activity connected");
			sipService = ISipServiceInterface.Stub.asInterface(service);
			// RemoteException is only printed, and serviceBound is still set to true after it.
			try {
				sipService.init();
				sipService.checkActiveCall();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			logger.i("Sip service for home activity disconnected");
			// Clearing both makes onUDPFetchClick take its not-bound branch instead of calling a
			// dead service.
			sipService = null;
			serviceBound = false;
		}
	};

	/** First Activity created **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startactivity);

		serviceIntent = new Intent(this, SipService.class);
		// Binding is asynchronous, so serviceBound can still be false if Login is tapped right
		// after the screen opens; onDestroy unbinds.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter mainIntentFilter = new IntentFilter("com.com.mabrookfone.ua.startreceiver");
		// Not exported, so broadcasts from other apps are not delivered to startActivityReceiver;
		// it is unregistered in onDestroy.
		ContextCompat.registerReceiver(this, startActivityReceiver, mainIntentFilter,
				ContextCompat.RECEIVER_NOT_EXPORTED);

		appContext = getApplicationContext();
		thisStartActivity = this;
		// Copies the build-time log flag into SettingsActivity before anything else logs.
		SettingsActivity.enableLogger=BuildConfig.log;
		/** username and password EditText object */
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		dispNameInput = (EditText) findViewById(R.id.dispName);
		showpassword = (CheckBox) findViewById(R.id.showpassword);

		/** Create here singleton of share pref */
		prefs = getSharedPreferences("user_acc_pref",
				Context.MODE_PRIVATE);

		// Reads PREF_ALREADY_LOGGED, but the value is not kept.
		prefs.getBoolean(ZeoAppContext.PREF_ALREADY_LOGGED, false);
		autoLogin = prefs.getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);

		user = prefs.getString("PREF_USER_NAME", "");
		pass = prefs.getString("PREF_USER_PASSWORD", "");
		// Defaults to null rather than "", so a missing opcode is seen by the checks below.
		opcodeVal = prefs.getString("PREF_OPCODE", null);

		dispName = prefs.getString(ZeoAppContext.PREF_DISP_NAME, "");
		phNo = prefs.getString(ZeoAppContext.PREF_phNo, "");

		showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Making a EditText show characters as it is typed
					passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					// Making a EditText hide characters as it is typed
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

			}
		});

		/* Fill in the stored credentials */
		if (opcodeVal != null || !user.equals("")) {
			// login stores the username with OTP_PREFIX in front, so it is removed here for
			// display; OTP_PREFIX followed by 12345 shows as 12345. replace removes every
			// occurrence, not only a leading one.
			user = user.replace(SettingsActivity.OTP_PREFIX, "");
			usernameInput.setText(user);
			passwordInput.setText(pass);
			dispNameInput.setText(dispName);
		}

		/** If already login , finish the activity and take to the MainActivity **/
		if (autoLogin && opcodeVal != null) {
			// The screen closes only when the helper returns true; otherwise the form stays open
			// for the user.
			if (Helper.checkAndRequestPermissions(appContext, thisStartActivity)) {
				// finish only schedules this activity's end, so the startActivity call on the next
				// line still runs.
				thisStartActivity.finish();
				startActivity(new Intent(this, MainActivity.class));
			}
		}
	}

	/**
	 * Must be called after login has created progressDialog, because the not-bound and offline
	 * branches dismiss it without a null check.
	 */
	public void onUDPFetchClick() {

		SharedPreferences sharedPreferences = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("PREF_OPCODE", SettingsActivity.OPCODE_WITH_PREFIX);
		editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true);
		// The opcode and auto-login flag are committed before connectivity is checked, so they
		// persist even when no fetch is started below.
		editor.commit();

		/** Check here connectivity **/
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// offline here.
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnected() && activeNetwork.isAvailable();

		if (isConnected) {
			try {
				// No result is read here; the screen moves on only from startActivityReceiver or
				// getAppspotResult.
				if (serviceBound)
					sipService.fetchOpcode(
							SettingsActivity.OPCODE_FETCH_IP,
							SettingsActivity.OPCODE_WITH_PREFIX);
				else
					progressDialog.dismiss(); // not connected yet: Login can be tapped again

			} catch (RemoteException e) {

				e.printStackTrace();

			}

		} else {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(),
					"Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
		}
	}

	public final BroadcastReceiver startActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			logger.e("start activity BroadcastReceiver .......");
			// A receiver registered without a handler already runs on the main thread, so
			// runOnUiThread here runs the block at once.
			runOnUiThread(new Runnable() {
				public void run() {
					// A missing sig_status reads as -1 and falls to the default case. A
					// Signal_type other than SIG_TYPE_FETCH is ignored.
					int status = intent.getIntExtra("sig_status", -1);
					if (intent.getIntExtra("Signal_type", -1) == ZeoAppContext.SIG_TYPE_FETCH) {
						switch (status) {
						// Success: udpresponse holds the settings as JSON.
						case 3000:

							String udpResult = intent.getStringExtra("udpresponse");
							if(udpResult != null){
								try {
									JSONObject jobj = new JSONObject(udpResult);
									// outBound, sip, header, footer, balance, outdu and balSetup
									// are required; getString throws if any is missing, which
									// lands in the catch below with nothing stored.
									String outHost = jobj.getString("outBound").trim();
									String sipHost = jobj.getString("sip").trim();
									String header = jobj.getString("header").trim();
									String footer = jobj.getString("footer").trim();
									String bal = jobj.getString("balance").trim();
									String du = jobj.getString("outdu").trim();
									String balSetup = jobj.getString("balSetup").trim();
									// An empty object keeps every has() check below false, so wifi
									// and data fall back to the MPARAM defaults when omsSettings
									// is absent.
									JSONObject jsonObject = new JSONObject();
									if (jobj.has("omsSettings")) {
										// omsSettings is read as a string and parsed again, so it
										// must hold a JSON object in text form.
										jsonObject = new JSONObject(jobj.getString("omsSettings").trim());
									}
									
									SharedPreferences prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
									Editor edit = prefs.edit();
									edit.putString("PREF_OUTBOUND_HOST", outHost);
									edit.putString("PREF_BALANCE_URL", bal);

									edit.putString("PREF_SIP_HOST", sipHost);
									edit.putString("PREF_HEADER_DATA",header);
									edit.putString("PREF_FOOTER_DATA",footer);	
									edit.putBoolean(
											ZeoAppContext.PREF_AUTO_LOGIN,
											true);
									edit.putString("PREF_DUDATA_HOST", du);
									edit.putString("PREF_OMS_BALANCE_SETUP",balSetup);

									// A key that is missing or JSON null stores the built-in
									// default instead.
									if (jsonObject.has("wifi") && !jsonObject.isNull("wifi"))
										edit.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, jsonObject.getString("wifi"));
									else
										edit.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM);


									if (jsonObject.has("data") && !jsonObject.isNull("data"))
										edit.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, jsonObject.getString("data"));
									else
										edit.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM);

									if (jsonObject.has("values") && !jsonObject.isNull("values"))
									{
										String values = jsonObject.getString("values");
										// Only the first two comma parts are kept: "20,40,60"
										// stores "20,40". A value with no comma has no v[1] and
										// throws into the catch.
										String v[] = values.split(",");
										edit.putString(ZeoAppContext.PREF_PTIME_FROM_OMS,
												v[0]+","+v[1]);
									}
									if (jsonObject.has("tcpptime") && !jsonObject.isNull("tcpptime")) {
										String tcpPtime=jsonObject.getString("tcpptime");
										// Only the first part is stored, so "30,60" stores 30.
										String v[] = tcpPtime.split(",");
										// Any exception before the commit, including a
										// NumberFormatException here, skips every put from this
										// response, so none of these settings are written. The
										// catch below then keeps the user on this screen.
										edit.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(v[0]));
									}
									if (jsonObject.has("tcpSockInc") && !jsonObject.isNull("tcpSockInc")) {
										String tcpSockInc=jsonObject.getString("tcpSockInc");
										edit.putInt(ZeoAppContext.PREF_OMS_TCP_SOCK_INCREMENT, Integer.parseInt(tcpSockInc));
									}
									if (jsonObject.has("isstun") && !jsonObject.isNull("isstun")) {
										String isStun=jsonObject.getString("isstun");
										// Only the exact string "true" gives true; "TRUE" or "1"
										// stores false.
										if (isStun.equals("true")) edit.putBoolean(ZeoAppContext.isSTUN, true);
										else edit.putBoolean(ZeoAppContext.isSTUN, false);
									}
									if (jsonObject.has("udpPortCount") && !jsonObject.isNull("udpPortCount")) {
										String udpPortCount=jsonObject.getString("udpPortCount");
										edit.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(udpPortCount));
									}
									if (jsonObject.has("spPortCount") && !jsonObject.isNull("spPortCount")) {
										String spPortCount=jsonObject.getString("spPortCount");
										edit.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(spPortCount));
									}
									if (jsonObject.has("isvad") && !jsonObject.isNull("isvad")) {
										String isVAD=jsonObject.getString("isvad");
										if (isVAD.equals("true")) edit.putBoolean(ZeoAppContext.isVAD, true);
										else edit.putBoolean(ZeoAppContext.isVAD, false);
									}
									if (jsonObject.has("tcpPortCount") && !jsonObject.isNull("tcpPortCount")) {
										String tcpPortCount=jsonObject.getString("tcpPortCount");
										edit.putInt(ZeoAppContext.PREF_OMS_TCP_NEW_PORT_COUNT, Integer.parseInt(tcpPortCount));
									}
									// commit writes synchronously, so the stored settings are in
									// place before MainActivity starts below.
									edit.commit();

									edit.commit();
								} catch (Exception e) {
									// settings that don't parse are not stored, and the form stays
									if (progressDialog != null)
										progressDialog.dismiss();
									Toast.makeText(appContext, "Sorry, Cannot obtain Brand Pin",
											Toast.LENGTH_SHORT).show();
									// Returning here skips finishing this screen, so the user can
									// try again.
									return;
								}
							}

							// Reached also when udpresponse is missing, in which case no settings
							// are written before MainActivity starts.
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
							// Finishing first keeps this screen out of the back stack behind
							// MainActivity.
							thisStartActivity.finish();

							thisStartActivity.startActivity(new Intent(thisStartActivity, MainActivity.class));
							break;

						// The fetch was rejected; only the dialog is closed and a toast shown, and
						// preferences are left as they are.
						case 3001:

							thisStartActivity.runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog != null) {
										thisStartActivity
												.runOnUiThread(new Runnable() {
													public void run() {
														progressDialog.dismiss();
													}
												});
									}
									Toast.makeText(appContext,
											"Invalid Opcode !",
											Toast.LENGTH_SHORT).show();
								}
							});
							
							
							break;

						// Statuses 3002 and 520 both retry through the HTTP fetch with the same
						// opcode.
						case 3002:
							thisStartActivity.runOnUiThread(new Runnable() {
								public void run() {
									getAppspotResult(SettingsActivity.OPCODE_WITH_PREFIX);
								}
							});
							break;

						case 520:
							thisStartActivity.runOnUiThread(new Runnable() {
								public void run() {

									getAppspotResult(SettingsActivity.OPCODE_WITH_PREFIX);
								}
							});
							break;

						// Any other status, including a missing one read as -1, is ignored and the
						// dialog keeps showing.
						default:
							break;
						}
					}
				}
			});

		}

	};

	/** Fetches the settings for the given opcode on a background thread and stores them */
	public void getAppspotResult(final String opcode) {
		// Helper.getOpCode_apps runs off the main thread; every UI change below is posted back
		// with runOnUiThread.
		Thread uiBlockingThread = new Thread(new Runnable() {
			public void run() {
				// One editor is shared by the success path and by the failure callbacks that run
				// later on the UI thread.
				final Editor editor = getSharedPreferences(
						"user_acc_pref", Context.MODE_PRIVATE)
						.edit();
				String response = Helper.getOpCode_apps(opcode);
				// The literal string "null" is treated as no answer and leads to the final else
				// branch.
				if (!"null".equals(response)) {
					try {
						JSONObject jObjRes = new JSONObject(response);
						// Code "200" is success and "500" is a rejected opcode; any other code
						// returns without further action.
						if (jObjRes.getString("code").equals("200")) {
							JSONObject jobj = jObjRes.getJSONObject("data");
							String oc = "";
							String hd = null;
							String fd = null;
							String bal = "";

							// A field holding the text "null" leaves fd, and hd below, as a Java
							// null, which is then stored as is.
							if (!jobj.getString("f").trim().equals("null")) {
								fd = jobj.getString("f").trim();
							}

							oc = jobj.getString("ouI").trim();
							bal = jobj.getString("b").trim();
							String sp = jobj.getString("p").trim();
							String oPort = jobj.getString("ouP").trim();
							if (!jobj.getString("h").trim().equals("null")) {
								hd = jobj.getString("h").trim();
							}

							String si = jobj.getString("i").trim();
							// This local hides the static field of the same name, which is not
							// changed here; its text must parse as a JSON object or the catch
							// runs.
							String ptimeString = jobj.getString("ptimeString").trim();


							JSONObject jsonObject = new JSONObject(ptimeString);
							if (jsonObject.has("wifi") && !jsonObject.isNull("wifi"))
								editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, jsonObject.getString("wifi"));
							else
								editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM);


							if (jsonObject.has("data") && !jsonObject.isNull("data"))
								editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, jsonObject.getString("data"));
							else
								editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM);

							if (jsonObject.has("values") && !jsonObject.isNull("values"))
							{
								String values = jsonObject.getString("values");
								// As in the broadcast path, "20,40,60" keeps "20,40", and a value
								// with fewer than two parts throws into the catch.
								String v[] = values.split(",");
								editor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS,
										v[0]+","+v[1]);
							}
							if (jsonObject.has("tcpptime") && !jsonObject.isNull("tcpptime")) {
								String tcpPtime=jsonObject.getString("tcpptime");
								String v[] = tcpPtime.split(",");
								editor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(v[0]));
							}
							if (jsonObject.has("tcpSockInc") && !jsonObject.isNull("tcpSockInc")) {
								String tcpSockInc=jsonObject.getString("tcpSockInc");
								editor.putInt(ZeoAppContext.PREF_OMS_TCP_SOCK_INCREMENT, Integer.parseInt(tcpSockInc));
							}
							if (jsonObject.has("isstun") && !jsonObject.isNull("isstun")) {
								String isStun=jsonObject.getString("isstun");
								if (isStun.equals("true")) editor.putBoolean(ZeoAppContext.isSTUN, true);
								else editor.putBoolean(ZeoAppContext.isSTUN, false);
							}
							if (jsonObject.has("spPortCount") && !jsonObject.isNull("spPortCount")) {
								String spPortCount=jsonObject.getString("spPortCount");
								editor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(spPortCount));
							}
							if (jsonObject.has("isvad") && !jsonObject.isNull("isvad")) {
								String isVAD=jsonObject.getString("isvad");
								if (isVAD.equals("true")) editor.putBoolean(ZeoAppContext.isVAD, true);
								else editor.putBoolean(ZeoAppContext.isVAD, false);
							}
							if (jsonObject.has("udpPortCount") && !jsonObject.isNull("udpPortCount")) {
								String udpPortCount=jsonObject.getString("udpPortCount");
								editor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(udpPortCount));
							}
							if (jsonObject.has("tcpPortCount") && !jsonObject.isNull("tcpPortCount")) {
								String tcpPortCount=jsonObject.getString("tcpPortCount");
								editor.putInt(ZeoAppContext.PREF_OMS_TCP_NEW_PORT_COUNT, Integer.parseInt(tcpPortCount));
							}


							// Defaults to outbound IP and port, so "host" and "5060" give
							// "host:5060"; an outreg field replaces it.
							String du = oc + ":" + oPort;
							if(jobj.has("outreg")){
								du = jobj.getString("outreg").trim();
							}
							/*-----------------------------------------------*/
							if (jobj.has("bal") && !jobj.isNull("bal"))
								editor.putString("PREF_OMS_BALANCE_SETUP",jobj.getString("bal"));
							else
								editor.putString("PREF_OMS_BALANCE_SETUP","na");

							// This commit stores the network and balance settings already put; the
							// puts below are stored by the second commit.
							editor.commit();

							/*-----------------------------------------------*/

							editor.putString("PREF_DUDATA_HOST", du);

							// The same opcode that onUDPFetchClick stores is written again, so a
							// later onCreate with auto-login can skip the form.
							editor.putString("PREF_OPCODE",
									SettingsActivity.OPCODE_WITH_PREFIX);
							
							editor.putString("PREF_OUTBOUND_HOST",
									oc + ":" + oPort);
							editor.putString("PREF_BALANCE_URL",
									bal);
							// The SIP host is built as i:p, the same form as the outbound host.
							editor.putString("PREF_SIP_HOST", si
									+ ":" + sp);
							editor.putString("PREF_HEADER_DATA",
									hd);
							editor.putString("PREF_FOOTER_DATA",
									fd);

							editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN,
									true);
							editor.commit();

							// This path starts MainActivity without finishing this screen, unlike
							// the 3000 broadcast path.
							thisStartActivity.startActivity(new Intent(thisStartActivity,
									MainActivity.class));
							
							// If the dialog is already gone there is nothing to close; otherwise
							// its dismissal is posted to the UI thread.
							if (progressDialog == null || !progressDialog.isShowing()) 
								return;

							thisStartActivity.runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
								}
							});

						} else {
							// PREF_AUTO_LOGIN is reset only inside the progressDialog check, so
							// with no dialog the flag is left as it was.
							if (jObjRes.getString("code").equals("500")) {
								thisStartActivity.runOnUiThread(new Runnable() {
									public void run() {
										if (progressDialog != null) {
											thisStartActivity
													.runOnUiThread(new Runnable() {
														public void run() {
															progressDialog
																	.dismiss();
															editor.putBoolean(
																	ZeoAppContext.PREF_AUTO_LOGIN,
																	false);
															editor.commit();
														}
													});
										}
										Toast.makeText(appContext,
												"Invalid opcode !",
												Toast.LENGTH_SHORT).show();
									}
								});

							} else
								return;
						}

					} catch (Exception e) {
						e.printStackTrace();
						// an answer that doesn't parse is no answer
						thisStartActivity.runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog != null)
									progressDialog.dismiss();
								Toast.makeText(appContext, "Sorry, Cannot obtain Brand Pin",
										Toast.LENGTH_SHORT).show();
							}
						});
					}

				} else {

					// No usable response: the dialog is closed and auto-login turned off, under
					// the same null check as the 500 case.
					thisStartActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (progressDialog != null) {
								thisStartActivity
										.runOnUiThread(new Runnable() {
											public void run() {
												progressDialog.dismiss();

												editor.putBoolean(
														ZeoAppContext.PREF_AUTO_LOGIN,
														false);
												editor.commit();
											}
										});
							}
							Toast.makeText(appContext,
									"Sorry, Cannot obtain Brand Pin",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

		});

		uiBlockingThread.start();
	}

	/**
	 * Closes the dialog whenever this screen leaves the foreground, including when MainActivity is
	 * started over it.
	 */
	public void onPause() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		 // Exceptions from either call are ignored, so super.onDestroy always runs.
		 try {
			 // The binding and the receiver from onCreate are released whether or not the
			 // service is connected now.
	         unbindService(serviceConnection);
	         unregisterReceiver(startActivityReceiver);
	         serviceBound = false;
		 }
		 catch (Exception e) {
		}
        
		 super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 106 must match the request code the permission request was made with; any other result
		// is ignored.
		if (requestCode == 106) {
			// Pre-filled as granted, so a permission missing from the result arrays counts as
			// granted; the loop below replaces entries with the real results.
			Map<String, Integer> perms = new HashMap<String, Integer>();
			// Initialize the map with all requested permissions
			perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

			// When all three permissions are now held, stored credentials go straight to
			// MainActivity; otherwise login(null) runs with whatever is in the form.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
						&& checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
						&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
					if (user != null && pass != null && !user.trim().equals("") && !pass.trim().equals("")) {
						finish();
						startActivity(new Intent(this, MainActivity.class));
					} else
						login(null);
				}
			}
			// grantResults is empty when the request was interrupted, in which case no denial
			// handling is done.
			if (grantResults.length > 0) {
				// Reads grantResults at each index of permissions, so both arrays are expected to
				// have the same length.
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// Check for all permissions
				if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
						|| perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
						|| perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
					// process the denied permissions
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
							|| ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)
							|| ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
						// OK and Cancel share the listener; only the positive button asks for the
						// permissions again, and Cancel just closes the dialog.
						showDialogOK("Contacts,Audio,PhoneState,ReceiveSMS Permission required for this app",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											Helper.checkAndRequestPermissions(thisStartActivity, thisStartActivity);
											break;
										}
									}
								});
					} else
						Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
						.show();
				}
			}
		}
	}

	/**
	 * Shows a two-button dialog whose buttons both report to okListener, which tells them apart by
	 * the which argument.
	 */
	private void showDialogOK(String message,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(
				"OK", okListener).setNegativeButton("Cancel", okListener)
				.create().show();
	}

	/**
	 * The view argument is not used, so onRequestPermissionsResult can call this with null.
	 */
	public void login(View view) {

		// Only exactly empty fields are rejected; a username of spaces passes here and is stored
		// as OTP_PREFIX alone once the spaces are removed.
		if (usernameInput.getText().toString().equals("")
				|| passwordInput.getText().toString().equals("")) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");

			builder.setMessage("Please enter credentials !")

					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {}
					});

			AlertDialog alert = builder.create();
			alert.show();

		} else {
			// Without permissions the credentials are stored but no fetch starts; after the grant,
			// onRequestPermissionsResult calls login again, which reaches the branch below.
			if (!Helper.checkAndRequestPermissions(appContext, thisStartActivity)) {
				Editor editor = getSharedPreferences(
						"user_acc_pref", Context.MODE_PRIVATE).edit();
				// The username is stored with OTP_PREFIX and every space removed; onCreate strips
				// the prefix again for display.
				editor.putString("PREF_USER_NAME",SettingsActivity.OTP_PREFIX + usernameInput.getText().toString().replace(" ", ""));
				editor.putString("PREF_USER_PASSWORD",passwordInput.getText().toString().replace(" ", ""));
				editor.putString(ZeoAppContext.PREF_DISP_NAME,dispNameInput.getText().toString().replace(" ", ""));
				editor.putString(ZeoAppContext.PREF_phNo, SettingsActivity.OTP_PREFIX+ usernameInput.getText().toString().trim().replace(" ", ""));
				editor.commit();
			}
			else {
				// The dialog must exist before onUDPFetchClick, which dismisses it without a null
				// check on its failure paths.
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(getResources().getString(R.string.app_name));
				progressDialog.setMessage("Please wait loading...");
				progressDialog.show();
				Editor editor = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
				editor.putString("PREF_USER_NAME",SettingsActivity.OTP_PREFIX+ usernameInput.getText().toString().replace(" ", ""));
				editor.putString("PREF_USER_PASSWORD",passwordInput.getText().toString().replace(" ", ""));
				editor.putString(ZeoAppContext.PREF_DISP_NAME,dispNameInput.getText().toString().replace(" ", ""));
				editor.putString(ZeoAppContext.PREF_phNo, SettingsActivity.OTP_PREFIX+ usernameInput.getText().toString().trim().replace(" ", ""));
				editor.commit();
				
				// Starts the fetch; the result arrives through startActivityReceiver.
				onUDPFetchClick();
			}
		}
	}

	public void submit(View v) {

	}
}
