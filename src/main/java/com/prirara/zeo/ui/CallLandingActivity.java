/*
 * Runs the in-call screen for an outgoing call placed through the remote SIP service held in
 * SettingsActivity.mainISipService. onCreate takes the number left in
 * SettingsActivity.callingNumber and sets up the views, the proximity sensor and a wake lock. It
 * then either dials or re-registers, depending on whether the SIM and network still match what
 * Register recorded. Progress arrives as broadcasts on inCallActivityReceiver, which updates the
 * status text, starts the timer, closes the screen when the call ends, and on fetch signals saves
 * server settings into the "user_acc_pref" preferences and registers again. Button handlers toggle
 * speaker, mute, Bluetooth SCO, keypad and a volume-boost dialog, and endCall reverses those
 * toggles before hanging up. State is shared through static fields of SettingsActivity,
 * MainActivity and ZeoAppContext, and through the static callLandingActivity reference that
 * receivers and worker threads use to reach the live screen.
 */
package com.prirara.zeo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.SimpleLoggerImpl;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.ProximityServiceHelper;
import com.prirara.zeo.utils.ZeoAppContext;
import com.prirara.zeo.utils.keyguard.CallProximityManager;
import com.prirara.zeo.utils.keyguard.KeyguardWrapper;

import org.json.JSONObject;

/**
 * Listens to the proximity sensor itself through SensorEventListener and also answers the
 * proximity manager through ProximityDirector.
 */
@SuppressLint({"ClickableViewAccessibility", "DefaultLocale"})
public class CallLandingActivity extends AppCompatActivity implements SensorEventListener, CallProximityManager.ProximityDirector {

    // Set in onCreate and read by the receiver, the posted runnables and the worker threads, which
    // need the live instance rather than an outer reference. Nothing in this class resets it to
    // null.
    public static CallLandingActivity callLandingActivity;
    public Logger logger = new SimpleLoggerImpl(CallLandingActivity.class);
    // Static default preferences, assigned in onCreate and read by onSettingsPad for the saved mic
    // and speaker boost levels.
    public static SharedPreferences defaultPrefs;
    public Sensor proximitySensor;
    public SensorManager sensorManager;
    public TextView callerNameView, callerNumberView;
    public ImageView contactImage;
    public TableLayout keypadLayout;
    public KeyguardWrapper keyguardManager;
    public Chronometer callTimer;
    public CallLogHelper callLogHelper;
    // Each flag mirrors a setting pushed to the SIP service or AudioManager by a button handler.
    // endCall reads them so it only reverts what was actually turned on.
    public boolean speakerOn = false, micMuted = false, bluetoothScoOn = false, keypadVisible = false;
    // getAppspotResult declares a local variable with the same name, which hides this static field
    // inside that method.
    public static String ptimeString;
    public EditText dialedNumberField;
    public BluetoothAdapter bluetoothAdapter;
    public ToneGenerator toneGenerator = null;
    // Insertion point in dialedNumberField. displayKey reads it from the current selection and
    // advances it by one after each key.
    public int cursorPosition;
    // Stays null until the volume-boost dialog is first opened. endCall dismisses it only when it
    // exists.
    public Dialog volumeDialog = null;
    // Created in onCreate and then acquired and released by onSensorChanged as the proximity
    // reading changes. onDestroy releases it.
    public WakeLock wakeLock;
    // Level passed to newWakeLock in onCreate, so holding the lock keeps the screen fully on.
    public int proximityWakeLockLevel = PowerManager.FULL_WAKE_LOCK;
    // closeNotification cancels with the literals "InCallNotification" and 1, which match this id
    // and tag.
    public static int mNotificationId = 1;
    public static String mNotificationTag = "InCallNotification";
    // DialNumber is copied from SettingsActivity.callingNumber, and DialName comes from the
    // contact lookup in startCall. onDestroy writes a call-log row only when both are non-empty.
    public String DialNumber = "", DialName = "";
    // Created by serverreset. The fetch-result handlers dismiss it and finish only when it is
    // non-null, so those results leave the screen open if no server reset started them.
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incall);
        callLandingActivity = this;
        // The shared number is read and then cleared, so a later launch of this screen does not
        // pick up a stale number.
        DialNumber = SettingsActivity.callingNumber;
        SettingsActivity.callingNumber = "";
        // Registered as not exported, so only broadcasts sent from inside this app reach the
        // handler. onDestroy unregisters it.
        ContextCompat.registerReceiver(this, inCallActivityReceiver, new IntentFilter("com.mabrookfone.ua.incallreceiver"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Publishes this screen's volume stream in a static field for code outside this class.
        SettingsActivity.volumControlStream = this.getVolumeControlStream();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
            bluetoothAdapter.isEnabled();
        // Marks the in-call screen as showing. endCall and onDestroy both clear it.
        SettingsActivity.callLandingScreen = true;
        callLogHelper = new CallLogHelper(this);
        contactImage = findViewById(R.id.contact_image);
        callerNameView = findViewById(R.id.caller_name);
        callerNumberView = findViewById(R.id.caller_number);
        callTimer = findViewById(R.id.call_Timer);
        callerNumberView.setText(DialNumber);
        keypadLayout = findViewById(R.id.Num_layout);
        dialedNumberField = findViewById(R.id.dailedNumber);
        // One DTMF tone generator at full volume serves every keypad press. onDestroy releases it.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        keyguardManager = KeyguardWrapper.getKeyguardManager(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // The sensor is registered for the screen's whole life and unregistered in onDestroy.
        // Readings drive onSensorChanged.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(this.proximityWakeLockLevel, "SipService");
        // Not reference counted, so a single release in onSensorChanged or onDestroy frees the
        // lock however many acquire calls came before.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        wakeLock.acquire();
        // finish only schedules the close and the rest of onCreate keeps running. The block below
        // is guarded by the same flag, so no call is attempted.
        if (SettingsActivity.registrationError)
            callLandingActivity.finish();
        if (!SettingsActivity.registrationError) {
            String networkStatus = null, _countryId = null;
            // Failures in either lookup are printed and leave that value null.
            try {
                networkStatus = Helper.checkNetworkStatus(MainActivity.mContext);
                _countryId = Helper.simOperatorNo(MainActivity.mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dials only when the SIM operator code equals ZeoAppContext.TEMP_NEWCODE, which
            // Register recorded, and the network is the one used for registration, or is Wi-Fi
            // while registration was not done over data. For example, if registration set
            // REGISTER_FROM to CONNECTED_TO_DATA and the phone is now on Wi-Fi, both tests fail
            // (as long as the Wi-Fi and data constants differ), so the code re-registers instead
            // of dialing.
            if (ZeoAppContext.TEMP_NEWCODE.equals(_countryId) && (networkStatus.equals(ZeoAppContext.REGISTER_FROM) || (networkStatus.equals(ZeoAppContext.CONNECTED_TO_WIFI) && !ZeoAppContext.CONNECTED_TO_DATA.equals(ZeoAppContext.REGISTER_FROM)))) {
                startCall();
            } else {
                // networkChange registers again on a worker thread and closes this screen after
                // two seconds, so the user has to place the call again.
                setStatusMsg("ReRegistering...");
                networkChange("Network Change Identified ...Call Again");
            }
        }
    }

    // Reads four int or string extras, with -1 for any missing int. Every intent first updates the
    // status line and is then routed by Signal_type: INVITE statuses 524, 522 and 521, or FETCH
    // statuses 520, 3000, 3001 and 3002.
    public final BroadcastReceiver inCallActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int Status = intent.getIntExtra("sig_status", -1);
                    String statusMsg = intent.getStringExtra("sig_reason");
                    int Sig_type = intent.getIntExtra("Signal_type", -1);
                    int CALL_STATUS = intent.getIntExtra("SIG_CALL_STATUS", -1);
                    // For SIG_CALL_STATUS 3026, the proximity service stops and the main screen's
                    // status goes back to "Registered". The screen finishes unless sig_status is
                    // 521, so that case can still run serverreset below with this screen open. The
                    // status text and signal switch still run for the same intent after finish.
                    if (CALL_STATUS == 3026) {
                        ProximityServiceHelper.stopService(callLandingActivity.getApplicationContext());
                        TextView currentStatusView = MainActivity.mainActivity.findViewById(R.id.statusTxt);
                        currentStatusView.setText("Registered");
                        if (Status != 521)
                            finish();
                    }
                    // Every broadcast goes through setStatusMsg, which also starts the timer when
                    // the reason is "Connected".
                    setStatusMsg(statusMsg);
                    if (Sig_type == ZeoAppContext.SIG_TYPE_INVITE) {
                        // 524 and 522 show their messages on the main activity. 521 starts
                        // serverreset, whose answer comes back later as a FETCH signal.
                        switch (Status) {
                            case 524:
                                Helper.updatedialer(MainActivity.mainActivity, " Update Dialer , New Version Available !");
                                break;
                            case 522:
                                Helper.LimitExceeds(MainActivity.mainActivity, " Call Limit Exceeds , pls try after sometimes !");
                                break;
                            case 521:
                                serverreset();
                                break;
                        }
                    } else if (Sig_type == ZeoAppContext.SIG_TYPE_FETCH) {
                        // 520 and 3002 both fall back to getAppspotResult on its own thread. 3000
                        // carries the settings as JSON, and 3001 reports a bad opcode.
                        switch (Status) {
                            case 520:
                                callLandingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getAppspotResult(SettingsActivity.OPCODE_WITH_PREFIX);
                                    }
                                });
                                break;
                            case 3000:
                                // The error flag is cleared before parsing, so it stays cleared
                                // even if the JSON below fails.
                                SettingsActivity.registrationError = false;
                                String udpResponse = intent.getStringExtra("udpresponse");
                                final String outBound, header, sip, footer, balance, duData, balSetupData;
                                // With no udpresponse extra, nothing is parsed or registered, but
                                // the dismiss-and-finish runnable below still runs.
                                if (udpResponse != null) {
                                    JSONObject jObject;
                                    try {
                                        // getString throws when any of these seven keys is
                                        // missing. The empty catch then skips every write, the
                                        // commit and Register.
                                        jObject = new JSONObject(udpResponse);
                                        outBound = jObject.getString("outBound").trim();
                                        sip = jObject.getString("sip").trim();
                                        header = jObject.getString("header").trim();
                                        footer = jObject.getString("footer").trim();
                                        balance = jObject.getString("balance").trim();
                                        duData = jObject.getString("outdu").trim();
                                        balSetupData = jObject.getString("balSetup").trim();
                                        // omsSettings is optional. Without it the object stays
                                        // empty, every has() check below is false, and Wi-Fi and
                                        // data mode fall back to their ZeoAppContext defaults.
                                        JSONObject omsObject = new JSONObject();
                                        if (jObject.has("omsSettings")) {
                                            String omsData = jObject.getString("omsSettings").trim();
                                            omsObject = new JSONObject(omsData);
                                        }

                                        SharedPreferences sharedPref = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
                                        Editor editor = sharedPref.edit();
                                        editor.putString("PREF_OUTBOUND_HOST", outBound);
                                        editor.putString("PREF_BALANCE_URL", balance);
                                        editor.putString("PREF_SIP_HOST", sip);
                                        editor.putString("PREF_HEADER_DATA", header);
                                        editor.putString("PREF_FOOTER_DATA", footer);
                                        editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true);
                                        editor.putString("PREF_DUDATA_HOST", duData);
                                        editor.putString("PREF_OMS_BALANCE_SETUP", balSetupData);
                                        // This first commit saves the host settings on its own. If
                                        // a later OMS field fails to parse, these values are kept,
                                        // but the OMS values and Register are skipped.
                                        editor.commit();
                                        if (omsObject.has("wifi") && !omsObject.isNull("wifi")) {
                                            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, omsObject.getString("wifi"));
                                        } else {
                                            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM);
                                        }
                                        if (omsObject.has("data") && !omsObject.isNull("data")) {
                                            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, omsObject.getString("data"));
                                        } else {
                                            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
                                        }
                                        if (omsObject.has("values") && !omsObject.isNull("values")) {
                                            String OmsPtime = omsObject.getString("values");
                                            // Only the first two comma-separated parts are kept,
                                            // so "20,40,60" is stored as "20,40". A value with no
                                            // comma throws, which ends up in the empty catch.
                                            String[] splitPtime = OmsPtime.split(",");
                                            String Wifi = splitPtime[0] + "," + splitPtime[1];
                                            editor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS, Wifi);
                                        }
                                        if (omsObject.has("tcpptime") && !omsObject.isNull("tcpptime")) {
                                            String OmsPtime = omsObject.getString("tcpptime");
                                            // Only the first part is parsed as an int, so "30,60"
                                            // is stored as 30. Text that is not a number throws
                                            // NumberFormatException into the empty catch.
                                            String[] splitPtime = OmsPtime.split(",");
                                            String Wifi = splitPtime[0];
                                            editor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(Wifi));
                                        }
                                        if (omsObject.has("tcpSockInc") && !omsObject.isNull("tcpSockInc")) {
                                            String OmsSockInc = omsObject.getString("tcpSockInc");
                                            editor.putInt(ZeoAppContext.PREF_OMS_TCP_SOCK_INCREMENT, Integer.parseInt(OmsSockInc));
                                        }
                                        if (omsObject.has("isstun") && !omsObject.isNull("isstun")) {
                                            String isStun = omsObject.getString("isstun");
                                            // Only the exact text "true" enables STUN. Any other
                                            // string, including "True", stores false.
                                            if (isStun.equals("true")) {
                                                editor.putBoolean(ZeoAppContext.isSTUN, true);
                                            } else {
                                                editor.putBoolean(ZeoAppContext.isSTUN, false);
                                            }
                                        }
                                        if (omsObject.has("udpPortCount") && !omsObject.isNull("udpPortCount")) {
                                            String udpPortCount = omsObject.getString("udpPortCount");
                                            editor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(udpPortCount));
                                        }
                                        if (omsObject.has("spPortCount") && !omsObject.isNull("spPortCount")) {
                                            String spPortCount = omsObject.getString("spPortCount");
                                            editor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(spPortCount));
                                        }

                                        if (omsObject.has("isvad") && !omsObject.isNull("isvad")) {
                                            String isVad = omsObject.getString("isvad");
                                            // Parsed the same way as isstun: only the exact text
                                            // "true" stores true.
                                            if (isVad.equals("true")) {
                                                editor.putBoolean(ZeoAppContext.isVAD, true);
                                            } else {
                                                editor.putBoolean(ZeoAppContext.isVAD, false);
                                            }
                                        }
                                        if (omsObject.has("tcpPortCount") && !omsObject.isNull("tcpPortCount")) {
                                            String tcpPortCount = omsObject.getString("tcpPortCount");
                                            editor.putInt(ZeoAppContext.PREF_OMS_TCP_NEW_PORT_COUNT, Integer.parseInt(tcpPortCount));
                                        }
                                        editor.commit();
                                        // Register runs after the second commit, so it reads back
                                        // the hosts just saved.
                                        Register();
                                    } catch (Exception e) {
                                    }
                                }
                                // Closes the reset dialog and the screen, but only when
                                // serverreset created a dialog. The inner post is already on the
                                // UI thread and runs right away.
                                callLandingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callLandingActivity.progressDialog != null) {
                                            callLandingActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callLandingActivity.progressDialog.dismiss();
                                                    finish();
                                                }
                                            });
                                        }
                                    }
                                });
                                break;
                            case 3001:
                                callLandingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callLandingActivity.progressDialog != null) {
                                            callLandingActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callLandingActivity.progressDialog.dismiss();
                                                    finish();
                                                }
                                            });
                                        }
                                        // The invalid-opcode message is shown on the main activity
                                        // whether or not a reset dialog existed.
                                        Helper.LimitExceeds(MainActivity.mainActivity, "Invalid Opcode !");
                                    }
                                });
                                break;
                            case 3002:
                                callLandingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getAppspotResult(SettingsActivity.OPCODE_WITH_PREFIX);
                                    }
                                });
                                break;
                        }
                    }
                }
            });
        }
    };

    // A "Connected" reason, compared after trimming and ignoring case, resets and starts the timer
    // and takes the Wi-Fi lock and keyguard lock. Failures from the two locks are ignored. A
    // repeated "Connected" restarts the timer from zero.
    private void setStatusMsg(String statusMsg) {
        if (statusMsg != null && statusMsg.trim().equalsIgnoreCase("Connected")) {
            startTimer();
            try {
                Helper.wifiLock(MainActivity.mContext);
                keyguardManager.lock();
            } catch (Exception e) {
            }
        }
        // Null or blank reasons leave the last status text in place. The exact text "Session in
        // progress" is shown as "Ringing ...", and every other message is shown unchanged.
        if (statusMsg != null && !statusMsg.trim().equals("")) {
            if ("Session in progress".equals(statusMsg)) {
                statusMsg = "Ringing ...";
            }
            TextView CallStatus = callLandingActivity.findViewById(R.id.call_status);
            CallStatus.setText(statusMsg);
        }
    }

    // Returns the fromNotification extra, or false when the extra is absent or reading the intent
    // fails.
    private boolean checkAndRedirect() {
        boolean isfrom = false;
        try {
            isfrom = getIntent().getBooleanExtra("fromNotification", false);
        } catch (Exception e) {
        }
        return isfrom;
    }

    // Uses the same tag and id as mNotificationTag and mNotificationId. Errors from the
    // notification service are ignored.
    private void closeNotification() {
        try {
            int NOTIF_ID = 1;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel("InCallNotification", NOTIF_ID);
        } catch (Exception e) {
        }
    }

    // Plays a 100 ms DTMF tone and inserts the key at the cursor. Digits are parsed straight into
    // tone constants, which works because ToneGenerator numbers TONE_DTMF_0 to TONE_DTMF_9 as 0 to
    // 9. A "+" inserts text with no tone, and any other non-digit key would throw
    // NumberFormatException.
    private void displayKey(String key) {
        String phoneNumber = dialedNumberField.getText().toString();
        cursorPosition = dialedNumberField.getSelectionStart();

        if (key.equals("#")) {
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
        } else if (key.equals("*")) {
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
        } else if (!key.equals("+")) {
            toneGenerator.startTone(Integer.parseInt(key), 100);
        }
        // Splits the text at the cursor and puts the key between the halves. For example, "123"
        // with the cursor at 1 and key "9" becomes "1923", and the cursor moves to 2. The byte
        // length equals the string length only while the field holds single-byte characters.
        phoneNumber = phoneNumber.substring(0, cursorPosition) + key + phoneNumber.substring(cursorPosition, (phoneNumber.getBytes().length));
        cursorPosition++;
        dialedNumberField.setText(phoneNumber);
        dialedNumberField.setSelection(cursorPosition);
    }

    // Presses are ignored once the field holds 40 characters. Below that, the button blinks,
    // fading out and back once over 100 ms each way, and its view id is mapped to one of the
    // twelve keys.
    public void numberOnClick(View v) {
        if (dialedNumberField.getText().toString().length() < 40) {
            Animation myFadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
            myFadeInAnimation.setDuration(100);
            myFadeInAnimation.setInterpolator(new LinearInterpolator());
            myFadeInAnimation.setBackgroundColor(getResources().getColor(
                    android.R.color.white));
            myFadeInAnimation.setRepeatCount(1);
            myFadeInAnimation.setRepeatMode(Animation.REVERSE);
            v.startAnimation(myFadeInAnimation);

            switch (v.getId()) {
                case R.id.num_one:
                    displayKey("1");
                    break;
                case R.id.num_two:
                    displayKey("2");
                    break;
                case R.id.num_three:
                    displayKey("3");
                    break;
                case R.id.num_four:
                    displayKey("4");
                    break;
                case R.id.num_five:
                    displayKey("5");
                    break;
                case R.id.num_six:
                    displayKey("6");
                    break;
                case R.id.num_seven:
                    displayKey("7");
                    break;
                case R.id.num_eight:
                    displayKey("8");
                    break;
                case R.id.num_nine:
                    displayKey("9");
                    break;
                case R.id.num_star:
                    displayKey("*");
                    break;
                case R.id.num_zero:
                    displayKey("0");
                    break;
                case R.id.num_hash:
                    displayKey("#");
                    break;
            }
        }
    }

    // ADJUST_SAME with FLAG_SHOW_UI shows the media volume panel without changing the level. Then
    // the speaker state flips, and the flag and icon change even when the remote call fails and is
    // only logged.
    public void onCallLoud(View v) {
        ImageButton loudBtn = findViewById(R.id.call_loud);
        SettingsActivity.am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        if (!speakerOn) {
            speakerOn = true;
            try {
                SettingsActivity.mainISipService.speakerPhone(true);
            } catch (RemoteException e) {
                logger.e(e);
            }
            loudBtn.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerOn = false;
            try {
                SettingsActivity.mainISipService.speakerPhone(false);
            } catch (RemoteException e) {
                logger.e(e);
            }
            loudBtn.setImageResource(R.drawable.ic_speaker_normal);
        }
    }

    public void onCallEnd(View v) {
        endCall();
    }

    // Flips micMuted and the icon first. onMute and onUnMute only log a RemoteException, so the
    // icon can disagree with the service after a failure.
    public void onCallmute(View v) {
        ImageButton muteBtn = findViewById(R.id.call_mute);
        if (!micMuted) {
            micMuted = true;
            onMute();
            muteBtn.setImageResource(R.drawable.ic_mic_disable);
        } else {
            micMuted = false;
            onUnMute();
            muteBtn.setImageResource(R.drawable.ic_mic);
        }
    }

    // Works only when AudioManager already reports A2DP or SCO as on, and otherwise shows a toast.
    // SCO is switched on or off as a pair, and the flag and icon change only if both AudioManager
    // calls succeed, because any exception skips them.
    public void onBluetooth(View v) {
        ImageButton bluetoothBtn = findViewById(R.id.call_bluetooth);
        if (!SettingsActivity.am.isBluetoothA2dpOn() && !SettingsActivity.am.isBluetoothScoOn())
            Toast.makeText(this, "Bluetooth Headset Not Connected", Toast.LENGTH_SHORT).show();
        else {
            try {
                if (!bluetoothScoOn) {
                    SettingsActivity.am.setBluetoothScoOn(true);
                    SettingsActivity.am.startBluetoothSco();
                    bluetoothScoOn = true;
                    bluetoothBtn.setImageResource(R.drawable.ic_bluetooth_on);
                } else {
                    SettingsActivity.am.setBluetoothScoOn(false);
                    SettingsActivity.am.stopBluetoothSco();
                    bluetoothScoOn = false;
                    bluetoothBtn.setImageResource(R.drawable.ic_bluetooth);
                }
            } catch (Exception e) {
            }
        }
    }

    // Slides the keypad up from its own height when showing it, and down by its height when hiding
    // it. When hiding, the layout becomes INVISIBLE right after the animation starts.
    public void onKeyPad(View v) {
        ImageButton keypadBtn = findViewById(R.id.call_keypad);
        if (!keypadVisible) {
            keypadLayout.setVisibility(View.VISIBLE);
            TranslateAnimation slide = new TranslateAnimation(0, 0, keypadLayout.getHeight(), 0);
            slide.setDuration(500);
            keypadLayout.startAnimation(slide);
            keypadVisible = true;
            keypadBtn.setImageResource(R.drawable.ic_keypad_on);
        } else {
            TranslateAnimation slide = new TranslateAnimation(0, 0, 0, keypadLayout.getHeight());
            slide.setDuration(500);
            keypadLayout.startAnimation(slide);
            keypadLayout.setVisibility(View.INVISIBLE);
            keypadVisible = false;
            keypadBtn.setImageResource(R.drawable.ic_keypad);
        }
    }

    // Hides the keypad the same way as the hide branch of onKeyPad, without checking
    // keypadVisible, and resets the flag and icon.
    public void onHideKeyPad(View v) {
        ImageButton keypadBtn = findViewById(R.id.call_keypad);
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, keypadLayout.getHeight());
        slide.setDuration(500);
        keypadLayout.startAnimation(slide);
        keypadLayout.setVisibility(View.INVISIBLE);
        keypadVisible = false;
        keypadBtn.setImageResource(R.drawable.ic_keypad);
    }

    // Builds a new dialog on each open. The seek bars start from the saved MIC_VOLUME and
    // SPK_VOLUME strings, defaulting to "100", and parseInt throws if a saved value is not an
    // integer.
    public void onSettingsPad(View v) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        volumeDialog = new Dialog(this);
        View layout = li.inflate(R.layout.volume_booster_dialog, (ViewGroup) findViewById(R.id.vol_booster_layout));
        volumeDialog.setTitle("Volume Booster");
        volumeDialog.setContentView(layout);
        final CheckBox mic = volumeDialog.findViewById(R.id.checkbox_MicBooster);
        final CheckBox spk = volumeDialog.findViewById(R.id.checkbox_SpkBooster);
        SeekBar inCallMicVolumSeekBar = volumeDialog.findViewById(R.id.seek_volume);
        SeekBar inCallSpkVolumSeekBar = volumeDialog.findViewById(R.id.seek_spk_volume);
        inCallMicVolumSeekBar.setProgress(Integer.parseInt(defaultPrefs.getString(SettingsActivity.MIC_VOLUME, "100")));
        inCallSpkVolumSeekBar.setProgress(Integer.parseInt(defaultPrefs.getString(SettingsActivity.SPK_VOLUME, "100")));

        // Each slider is enabled only when both the runtime flag in SettingsActivity and the saved
        // preference are true. If either is false, the slider is disabled and its box unchecked.
        if (!SettingsActivity.enable_mic_vol_boost || !defaultPrefs.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false)) {
            inCallMicVolumSeekBar.setEnabled(false);
            mic.setChecked(false);
        } else {
            inCallMicVolumSeekBar.setEnabled(true);
            mic.setChecked(true);
        }
        if (!SettingsActivity.enable_spk_vol_boost || !defaultPrefs.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false)) {
            spk.setChecked(false);
            inCallSpkVolumSeekBar.setEnabled(false);
        } else {
            spk.setChecked(true);
            inCallSpkVolumSeekBar.setEnabled(true);
        }
        // Each box writes its new state to the runtime flag, the slider's enabled state and the
        // saved preference at once, so all three stay in step. The editor is created once per
        // listener and reused on each click.
        mic.setOnClickListener(new View.OnClickListener() {
            public Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            public SeekBar seekBar = volumeDialog.findViewById(R.id.seek_volume);

            @Override
            public void onClick(View view) {
                boolean enable = false;
                if (mic.isChecked())
                    enable = true;
                SettingsActivity.enable_mic_vol_boost = enable;
                seekBar.setEnabled(enable);
                editor.putBoolean(SettingsActivity.Enable_mic_Vol_Booster, enable);
                editor.commit();
                editor.apply();
            }
        });
        spk.setOnClickListener(new View.OnClickListener() {
            public Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            public SeekBar spkSeekBar = volumeDialog.findViewById(R.id.seek_spk_volume);

            @Override
            public void onClick(View view) {
                boolean enable = false;
                if (spk.isChecked())
                    enable = true;
                SettingsActivity.enable_spk_vol_boost = enable;
                spkSeekBar.setEnabled(enable);
                editor.putBoolean(SettingsActivity.Enable_spk_Vol_Booster, enable);
                editor.commit();
                editor.apply();
            }
        });
        inCallMicVolumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The boost factor is 1 plus progress/1000. Progress 100 gives 1.1, 0 gives 1.0,
                // and 500 gives 1.5. The progress is saved as a string only when the drag ends.
                SettingsActivity.volume_boost = 1 + (((double) seekBar.getProgress()) / 1000);
                editor.putString(SettingsActivity.MIC_VOLUME, String.valueOf(seekBar.getProgress()));
                editor.commit();
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the factor live while dragging, so the call hears the change before it
                // is saved.
                SettingsActivity.volume_boost = 1 + (((double) progress) / 1000);
            }
        });
        inCallSpkVolumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same formula as the mic slider, applied to the speaker factor and the SPK_VOLUME
                // key.
                SettingsActivity.spk_volume_boost = 1 + (((double) seekBar.getProgress()) / 1000);
                editor.putString(SettingsActivity.SPK_VOLUME, String.valueOf(seekBar.getProgress()));
                editor.commit();
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SettingsActivity.spk_volume_boost = 1 + (((double) progress) / 1000);
            }
        });
        volumeDialog.show();
    }

    // Looks the chronometer up again and sets its base to the current elapsed realtime, so the
    // display counts from 00:00 at each call. The work is posted to the UI thread because the
    // caller may not be on it.
    public void startTimer() {
        callTimer = callLandingActivity.findViewById(R.id.call_Timer);
        callLandingActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callTimer.setBase(SystemClock.elapsedRealtime());
                    callTimer.start();
                } catch (Exception e) {
                }
            }
        });
    }

    private void startCall() {
        // An empty number or the literal "false" skips the contact name and photo lookup. The
        // proximity service starts and makeCall runs with the number either way.
        if (!DialNumber.equals("false") && DialNumber.length() > 0) {
            DialName = Helper.getContactName(getApplicationContext(), DialNumber);
            callerNameView.setText(DialName);
            setDisplayPhoto(DialNumber);
        }
        ProximityServiceHelper.startService(callLandingActivity.getApplicationContext());
        makeCall(DialNumber);
    }

    // The dialog is shown on the calling thread. The worker thread calls Register, waits two
    // seconds, dismisses the dialog and closes this screen, printing any exception.
    public void networkChange(String message) {
        final ProgressDialog progressDialog = new ProgressDialog(callLandingActivity);
        progressDialog.setMessage(message);
        progressDialog.show();
        Thread registerThread = new Thread() {
            @Override
            public void run() {
                try {
                    Register();
                    Thread.sleep(2000);
                    progressDialog.dismiss();
                    CallLandingActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        registerThread.start();
    }

    // Registers bReceiver once for each of the two ACL actions. Nothing here unregisters it.
    public void startBluetoothReceiver() {
        IntentFilter connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bReceiver, connectedFilter);
        registerReceiver(bReceiver, disconnectedFilter);
    }

    public final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            }
        }
    };

    // Tells the proximity manager not to take over. Screen control during the call comes from the
    // wake lock handling in onSensorChanged.
    @Override
    public boolean shouldActivateProximity() {
        return false;
    }

    @Override
    public void onProximityTrackingChanged(boolean trackingEnabled) {

    }

    public void onMute() {
        try {
            SettingsActivity.mainISipService.mute(true);
        } catch (RemoteException e) {
            logger.e(e);
        }
    }

    public void onUnMute() {
        try {
            SettingsActivity.mainISipService.mute(false);
        } catch (RemoteException e) {
            logger.e(e);
        }
    }

    // Resets the main screen's status and stops the proximity service before asking the service to
    // hang up. If hangUp throws RemoteException, finish here is skipped, but endCall still
    // finishes the screen after this returns.
    public void hangUp() {
        try {
            TextView currentStatusView = MainActivity.mainActivity.findViewById(R.id.statusTxt);
            currentStatusView.setText("Registered");
            ProximityServiceHelper.stopService(callLandingActivity.getApplicationContext());
            SettingsActivity.mainISipService.hangUp();
            finish();
        } catch (RemoteException e) {
            logger.e(e);
        }
    }

    // Initialises the service, reads the saved account, opcode and hosts (each with a fallback
    // default), and refreshes OMS setup. It then records the SIM operator code in
    // ZeoAppContext.TEMP_NEWCODE, which onCreate later compares before dialing.
    public void Register() {
        try {
            SettingsActivity.mainISipService.init();
            SettingsActivity.mainISipService.checkActiveCall();

            SharedPreferences sharedPref = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
            String username = sharedPref.getString("PREF_USER_NAME", "testacc");
            String password = sharedPref.getString("PREF_USER_PASSWORD", "password@1");
            String fullNameStr = sharedPref.getString(ZeoAppContext.PREF_DISP_NAME, "");
            String opcode = sharedPref.getString("PREF_OPCODE", "31050971");
            String outBoundHost = sharedPref.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
            String sipHost = sharedPref.getString("PREF_SIP_HOST", "203.0.113.11");
            SettingsActivity.OPCODE_VALUE = opcode;
            // The opcode status sent to the service is always "1".
            String opCodeStatusStr = String.valueOf(1);
            Helper.omsSetup();
            String _countryID = Helper.simOperatorNo(MainActivity.mContext);
            ZeoAppContext.TEMP_NEWCODE = _countryID;
            String networkStatus = Helper.checkNetworkStatus(MainActivity.mContext);
            // On mobile data with a SIM code other than the two listed, the outbound host comes
            // from PREF_DUDATA_HOST, or PREF_OUTBOUND_HOST when that is unset, and the route is
            // recorded as data. Otherwise Wi-Fi, or any status with a SIM code outside the two,
            // records "REG_WIFI". The remaining case, a listed SIM code while not on Wi-Fi,
            // records data but keeps the normal outbound host.
            if (networkStatus.equals(ZeoAppContext.CONNECTED_TO_DATA) && !_countryID.equals("42402") && !_countryID.equals("4242")) {
                String PREF_DU_DATA_OB = sharedPref.getString("PREF_DUDATA_HOST", null);
                if (PREF_DU_DATA_OB == null)
                    PREF_DU_DATA_OB = sharedPref.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                outBoundHost = PREF_DU_DATA_OB;
                ZeoAppContext.REGISTER_FROM = ZeoAppContext.CONNECTED_TO_DATA;
            } else if (networkStatus.equals(ZeoAppContext.CONNECTED_TO_WIFI) || (!_countryID.equals("42402") && !_countryID.equals("4242"))) {
                ZeoAppContext.REGISTER_FROM = "REG_WIFI";
            } else {
                ZeoAppContext.REGISTER_FROM = ZeoAppContext.CONNECTED_TO_DATA;
            }
            // REGISTER_FROM is set before this call, so onCreate's next route check compares
            // against the route chosen here.
            SettingsActivity.mainISipService.register(username, password, fullNameStr, opcode, outBoundHost, sipHost, opCodeStatusStr);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // A failed remote call is only logged, so the screen stays open without a call.
    public void makeCall(String callNumber) {
        try {
            SettingsActivity.mainISipService.makeCall(callNumber);
        } catch (RemoteException e) {
            logger.e(e);
        }
    }

    // Reverts speaker, mute and SCO so the next call starts from defaults, then hangs up. The
    // final finish covers the case where hangUp failed before its own finish.
    public void endCall() {
        SettingsActivity.callLandingScreen = false;
        if (volumeDialog != null)
            volumeDialog.dismiss();
        if (speakerOn) {
            speakerOn = false;
            try {
                SettingsActivity.mainISipService.speakerPhone(false);
            } catch (RemoteException e) {
                logger.e(e);
            }
        }
        if (micMuted) {
            micMuted = false;
            onUnMute();
        }
        if (bluetoothScoOn) {
            bluetoothScoOn = false;
            SettingsActivity.am.setBluetoothScoOn(false);
            SettingsActivity.am.stopBluetoothSco();
        }
        hangUp();
        callLandingActivity.finish();
    }

    // Looks up the number in the contacts PhoneLookup table and loads its photo URI as a bitmap on
    // the UI thread. A missing contact, empty URI or failed load leaves the default image. A null
    // cursor throws and lands in the outer catch.
    public void setDisplayPhoto(final String number) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String photo_uri = null;
                    ContentResolver contentResolver = getApplicationContext().getContentResolver();
                    Cursor infoCursor = contentResolver.query(
                            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(number)),
                            new String[]{ContactsContract.PhoneLookup.PHOTO_URI},
                            null,
                            null,
                            null);
                    if (infoCursor.moveToFirst()) {
                        photo_uri = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                        if (photo_uri != null && !photo_uri.equals("")) {
                            Uri person_uri = Uri.parse(photo_uri);
                            try {
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, person_uri);
                                contactImage.setImageBitmap(bitmap);
                            } catch (Exception e) {
                            }
                        }
                    }
                    infoCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onNewIntent(Intent newIntent) {
        try {
            // Opens StartActivity only when the intent comes from the notification and no instance
            // has been recorded. Errors reading the extra are ignored.
            if (newIntent.getBooleanExtra("fromNotification", false) && callLandingActivity == null) {
                startActivity(new Intent(this, StartActivity.class));
            }
        } catch (Exception e) {
        }
        super.onNewIntent(newIntent);
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own try, so one failure does not skip the rest. unlock undoes
        // the keyguard lock taken on "Connected".
        try {
            keyguardManager.unlock();
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(inCallActivityReceiver);
        } catch (Exception e) {
        }
        try {
            wakeLock.release();
        } catch (Exception e) {
        }
        try {
            toneGenerator.release();
        } catch (Exception e) {
        }

        try {
            // A call-log row of type 1 is written only when both name and number are known, using
            // the number shown on screen and the timer text as the duration.
            if (!DialName.equals("") && !DialNumber.equals("")) {
                String callerNo = callLandingActivity.callerNumberView.getText().toString();
                callLogHelper.insertCallLog(callerNo, DialName, 1, callTimer.getText().toString());
            }
        } catch (Exception ex) {
        }
        SettingsActivity.callLandingScreen = false;
        try {
            // Reloads the call history through a fresh fragment instance. Any exception from that
            // is ignored.
            CallHistoryFragment callHistoryFragment = new CallHistoryFragment();
            callHistoryFragment.reloadCalllog();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    // Shows a non-cancellable wait dialog and asks the service to fetch settings for the current
    // opcode. OPCODE_VALUE is the value Register last stored. The answer arrives as a FETCH
    // broadcast, and the dialog is dismissed from there or from getAppspotResult.
    public void serverreset() {
        callLandingActivity.progressDialog = new ProgressDialog(this);
        callLandingActivity.progressDialog.setMessage("Please wait loading...");
        callLandingActivity.progressDialog.show();
        callLandingActivity.progressDialog.setCancelable(false);
        try {
            SettingsActivity.mainISipService.fetchOpcode(SettingsActivity.OPCODE_FETCH_IP, SettingsActivity.OPCODE_VALUE);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Runs the HTTP lookup on a new thread, so the activity methods it calls afterwards are posted
    // back with runOnUiThread. Register is the exception and runs on this worker thread.
    public void getAppspotResult(final String opcode) {
        Thread thread_opcode = new Thread(new Runnable() {
            public void run() {
                final Editor AppspotEditor = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
                String apps_value = Helper.getOpCode_apps(opcode);
                // The literal string "null" counts as no answer: auto-login is turned off and
                // "Service Unavailable !." is shown. A Java null skips this test, makes the
                // JSONObject constructor throw, and takes the catch path below.
                if (!"null".equals(apps_value)) {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(apps_value);
                        String codeApps = jsonObj.getString("code");
                        if (codeApps.equals("200")) {
                            JSONObject jsonData = jsonObj.getJSONObject("data");
                            String headerdata = null, footerdata = null;

                            String footerStr = jsonData.getString("f").trim();
                            // "f" and "h" are stored as null when the server sends the text
                            // "null", and as the trimmed text otherwise.
                            if (!footerStr.equals("null")) {
                                footerdata = jsonData.getString("f").trim();
                            }

                            String outboundIp = jsonData.getString("ouI").trim();
                            String balance = jsonData.getString("b").trim();
                            String sipPort = jsonData.getString("p").trim();
                            String outboundPort = jsonData.getString("ouP").trim();

                            String headerStr = jsonData.getString("h").trim();
                            if (!headerStr.equals("null")) {
                                headerdata = jsonData.getString("h").trim();
                            }

                            String sipIp = jsonData.getString("i").trim();
                            String ptimeString = jsonData.getString("ptimeString").trim();
                            // The nested OMS settings arrive as a JSON string inside the data
                            // object and are parsed with the same field rules as the 3000
                            // broadcast.
                            JSONObject omsObject = new JSONObject(ptimeString);
                            if (omsObject.has("wifi") && !omsObject.isNull("wifi")) {
                                AppspotEditor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, omsObject.getString("wifi"));
                            } else {
                                AppspotEditor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM);
                            }
                            if (omsObject.has("data") && !omsObject.isNull("data")) {
                                AppspotEditor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, omsObject.getString("data"));
                            } else {
                                AppspotEditor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
                            }
                            if (omsObject.has("values") && !omsObject.isNull("values")) {
                                String[] omsPtime = omsObject.getString("values").split(",");
                                String omsWifi = omsPtime[0] + "," + omsPtime[1];
                                AppspotEditor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS, omsWifi);
                            }
                            if (omsObject.has("tcpptime") && !omsObject.isNull("tcpptime")) {
                                String[] OmsPtime = omsObject.getString("tcpptime").split(",");
                                String Wifi = OmsPtime[0];
                                AppspotEditor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(Wifi));
                            }
                            if (omsObject.has("tcpSockInc") && !omsObject.isNull("tcpSockInc")) {
                                String OmsSockInc = omsObject.getString("tcpSockInc");
                                AppspotEditor.putInt(ZeoAppContext.PREF_OMS_TCP_SOCK_INCREMENT, Integer.parseInt(OmsSockInc));
                            }
                            if (omsObject.has("isstun") && !omsObject.isNull("isstun")) {
                                String isStun = omsObject.getString("isstun");
                                if (isStun.equals("true")) {
                                    AppspotEditor.putBoolean(ZeoAppContext.isSTUN, true);
                                } else {
                                    AppspotEditor.putBoolean(ZeoAppContext.isSTUN, false);
                                }
                            }
                            if (omsObject.has("udpPortCount") && !omsObject.isNull("udpPortCount")) {
                                String udpPortCount = omsObject.getString("udpPortCount");
                                AppspotEditor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(udpPortCount));
                            }
                            if (omsObject.has("spPortCount") && !omsObject.isNull("spPortCount")) {
                                String spPortCount = omsObject.getString("spPortCount");
                                AppspotEditor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(spPortCount));
                            }
                            if (omsObject.has("isvad") && !omsObject.isNull("isvad")) {
                                String isVad = omsObject.getString("isvad");
                                if (isVad.equals("true")) {
                                    AppspotEditor.putBoolean(ZeoAppContext.isVAD, true);
                                } else {
                                    AppspotEditor.putBoolean(ZeoAppContext.isVAD, false);
                                }
                            }
                            if (omsObject.has("tcpPortCount") && !omsObject.isNull("tcpPortCount")) {
                                String tcpPortCount = omsObject.getString("tcpPortCount");
                                AppspotEditor.putInt(ZeoAppContext.PREF_OMS_TCP_NEW_PORT_COUNT, Integer.parseInt(tcpPortCount));
                            }
                            // The data host prefers "outreg" and otherwise reuses the outbound
                            // host and port, so "host" and "5060" become "host:5060". A missing or
                            // null "bal" is stored as "na".
                            String apiDuData = (jsonData.has("outreg")) ? jsonData.getString("outreg").trim() : outboundIp + ":" + outboundPort;
                            String omsbalance = (!jsonData.has("bal") || jsonData.isNull("bal")) ? "na" : jsonData.getString("bal");
                            AppspotEditor.putString("PREF_OMS_BALANCE_SETUP", omsbalance);
                            AppspotEditor.putString("PREF_DUDATA_HOST", apiDuData);
                            AppspotEditor.putString("PREF_OUTBOUND_HOST", outboundIp + ":" + outboundPort);
                            AppspotEditor.putString("PREF_BALANCE_URL", balance);
                            AppspotEditor.putString("PREF_SIP_HOST", sipIp + ":" + sipPort);
                            AppspotEditor.putString("PREF_HEADER_DATA", headerdata);
                            AppspotEditor.putString("PREF_FOOTER_DATA", footerdata);
                            AppspotEditor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true);
                            // Register runs only after this commit, so it reads the new hosts.
                            AppspotEditor.commit();
                            Register();
                            callLandingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callLandingActivity.progressDialog != null) {
                                        callLandingActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callLandingActivity.progressDialog.dismiss();
                                                finish();
                                            }
                                        });
                                    }
                                }
                            });
                        } else if (codeApps.equals("500")) {
                            // A "500" code turns auto-login off and closes the screen only when a
                            // reset dialog exists, then shows "Invalid Opcode !" either way.
                            callLandingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callLandingActivity.progressDialog != null) {
                                        callLandingActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callLandingActivity.progressDialog.dismiss();
                                                AppspotEditor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
                                                AppspotEditor.commit();
                                                finish();
                                            }
                                        });
                                    }
                                    Helper.LimitExceeds(MainActivity.mainActivity, "Invalid Opcode !");
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // an answer that doesn't parse is no answer: the reset ends with the screen
                        callLandingActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callLandingActivity.progressDialog != null)
                                    callLandingActivity.progressDialog.dismiss();
                                finish();
                                Helper.LimitExceeds(MainActivity.mainActivity, "Service Unavailable !.");
                            }
                        });
                    }
                } else {
                    callLandingActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callLandingActivity.progressDialog != null) {
                                callLandingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callLandingActivity.progressDialog.dismiss();
                                        AppspotEditor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
                                        AppspotEditor.commit();
                                        finish();
                                    }
                                });
                            }
                            Helper.LimitExceeds(MainActivity.mainActivity, "Service Unavailable !.");
                        }
                    });
                }
            }
        });
        thread_opcode.start();
    }

    // A reading of exactly 0.0 counts as near and takes the full wake lock if it is not held. Any
    // other reading, such as 5.0, releases a held lock.
    @Override
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        if (distance == 0.0f) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // BACK and HOME are consumed without reaching super while the service reports an active call.
    // If that check throws RemoteException, the key goes to the default handling.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK && SettingsActivity.mainISipService.isActiveCall())
                return false;
            if (keyCode == KeyEvent.KEYCODE_HOME && SettingsActivity.mainISipService.isActiveCall())
                return false;
        } catch (RemoteException e) {
            logger.e(e);
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
