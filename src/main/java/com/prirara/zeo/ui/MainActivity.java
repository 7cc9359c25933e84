/*
 * Runs the dialer's home screen. It binds the SIP service and, once connected, registers with the
 * account stored in the "user_acc_pref" preferences, choosing the outbound host from the network
 * type and SIM operator. It then turns the service's signalling broadcasts into a status line,
 * balance text and error flags. The keypad, backspace button, contact picker and call-history
 * picker edit the number field, and the call button leaves the number in
 * SettingsActivity.callingNumber for CallLandingActivity. The running instance, application
 * context, preferences, service handle and registration error flags are static and shared with
 * other screens. onCreate sets them, so it must run before the static helpers and callbacks here
 * that read them.
 */
package com.prirara.zeo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.SimpleLoggerImpl;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.generic.BaseActivity;
import com.prirara.zeo.ui.generic.CircleButton;
import com.prirara.zeo.ui.generic.PhoneNumberText;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Application context, set in onCreate; the static helpers and the registration error toast
     * use it instead of the activity.
     */
    public static Context mContext;
    /**
     * Account preferences, set in onCreate; the static getBalance reads the credentials and the
     * balance setup JSON from here, so it needs onCreate to have run.
     */
    public static SharedPreferences userAccPrefs;
    public PhoneNumberText dialedNumberField;
    public Logger logger = new SimpleLoggerImpl(MainActivity.class);
    public ImageButton backDeleteButton;
    public Toolbar toolbar;
    /**
     * Balance text from the most recent register signal; every register broadcast overwrites it,
     * and it is passed to getBalance when registration succeeds.
     */
    public static String balanceFromSipREG = "";
    /**
     * Cursor snapshot used by backPressed; the backspace click listener fills it together with
     * selectionEnd and displayedText, and displayKey also updates it.
     */
    public int selectionStart;
    public int selectionEnd;
    public String displayedText;
    public Intent sipServiceIntent;
    /**
     * Most recently created instance; the static methods, the service callback and setStatusMsg
     * find views through it rather than through this.
     */
    public static MainActivity mainActivity;
    public CallLogHelper callLogHelper;
    public String headerData = null;
    /**
     * Request codes that onActivityResult tells apart; the contact picker and the add-contact
     * screen both use code 1.
     */
    public int contactRequestCode = 1;
    public int resultRequestCode = 5;
    public int callHistoryRequestCode = 4;

    public static DrawerLayout mDrawerLayout;

    public NavigationView navigationView;
    public ActionBarDrawerToggle mDrawerToggle;
    public CharSequence mDrawerTitle, mTitle;

    /**
     * Receives signalling broadcasts that carry the extras sig_status, sig_reason, Signal_type and
     * Signal_sip_bal, and does all of its work on the UI thread because it touches views. The
     * signal type picks the branch, and the status picks the message and whether an error is
     * recorded.
     */
    public final BroadcastReceiver homeActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            logger.v("BroadcastReceiver .......");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A missing status defaults to -1, which matches no case, so such a broadcast
                    // changes nothing except possibly the stored balance.
                    final int status = intent.getIntExtra("sig_status", -1);
                    String reason = intent.getStringExtra("sig_reason");
                    final int signal_type = intent.getIntExtra("Signal_type", -1);
                    // Fetch signals: 3000 clears the shared error flag, and 3001, 3002 and 520
                    // record an error with the reason text given here.
                    if (signal_type == ZeoAppContext.SIG_TYPE_FETCH) {
                        switch (status) {
                            case 3001:
                                registrationErrorCheck(3001, "UDP Fetch Fail");
                                break;
                            case 3002:
                                registrationErrorCheck(3002, "UDP Fetch Timeout");
                                break;
                            case 520:
                                registrationErrorCheck(520, "Signal Expired");
                                break;
                            case 3000:
                                SettingsActivity.registrationError = false;
                                break;
                        }
                    } else if (signal_type == ZeoAppContext.SIG_TYPE_REGISTER) {
                        // Read before the status switch, so every register signal replaces the
                        // stored balance, including failed ones.
                        balanceFromSipREG = intent.getStringExtra("Signal_sip_bal");
                        switch (status) {
                            case 3020:
                                setStatusMsg("Server Error");
                                registrationErrorCheck(3020, "Server Error");
                                break;

                            case 3012:
                                setStatusMsg("Timeout");
                                break;

                            case 520:
                                setStatusMsg("Expired");
                                registrationErrorCheck(520, "Signal Expired");
                                break;
                            case 522:
                                setStatusMsg("Limit Exceed");
                                registrationErrorCheck(522, "Limit Exceed");
                                break;

                            // Success clears the error flag and passes on the balance; getBalance
                            // shows it when it is not empty, and asks the service to fetch it when
                            // the reply carried an empty balance.
                            case 3010:
                                SettingsActivity.registrationError = false;
                                setStatusMsg("Registered");
                                getBalance(balanceFromSipREG);
                                break;

                            // forbidden only posts a runnable, so registrationErrorCheck below
                            // still runs before that runnable turns off auto-login and returns to
                            // StartActivity.
                            case 3011:
                                setStatusMsg("Password Wrond");
                                forbidden();
                                registrationErrorCheck(3011, "Password Wrond");
                                break;
                            // In the register branch 521 is shown as "Registered", while the
                            // invite branch treats the same code as a server reset error.
                            case 521:
                                setStatusMsg("Registered");
                                break;
                        }
                    } else if (signal_type == ZeoAppContext.SIG_TYPE_INVITE) {
                        // The reason text is shown first; the cases below may replace it with
                        // their own message.
                        setStatusMsg(reason);
                        switch (status) {
                            case 3015:
                                SettingsActivity.registrationError = false;
                                break;
                            case 3017:
                                break;
                            case 521:
                                setStatusMsg("Server Reset");
                                registrationErrorCheck(521, "Server Reset");
                                break;

                            case 522:
                                setStatusMsg("Limit Exceed");
                                registrationErrorCheck(522, "Limit Exceed");
                                break;
                            case 520:
                                setStatusMsg("Expired");
                                registrationErrorCheck(520, "Signal Expired");
                                break;
                            default:
                        }
                    } else if (signal_type == ZeoAppContext.SIG_TYPE_BALANCE) {
                        // Balance signals update both balance views only for status 4000 with a
                        // non-empty balance, trimmed before display.
                        String balance = intent.getStringExtra("Signal_sip_bal");
                        if (status == 4000 && !balance.equals("")) {
                            ((TextView) findViewById(R.id.balanceTxt)).setText(balance.trim());
                            ((TextView) findViewById(R.id.navMenuBalanceTxt)).setText(balance.trim());
                        }
                    }
                }
            });

        }
    };
    public boolean serviceBound = false;
    /**
     * On connection the binder is wrapped and stored in SettingsActivity.mainISipService, which
     * every service call in this class goes through. The service is then initialised, asked to
     * check for an active call and finally asked to register.
     */
    public ServiceConnection sipServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.i("Sip service for home activity connected");
            SettingsActivity.mainISipService = ISipServiceInterface.Stub.asInterface(service);
            try {
                SettingsActivity.mainISipService.init();
                SettingsActivity.mainISipService.checkActiveCall();
                // Each credential falls back to a built-in default when the preference is missing.
                SharedPreferences prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
                String user_name = prefs.getString("PREF_USER_NAME", "testacc");
                String user_pass = prefs.getString("PREF_USER_PASSWORD", "password@1");
                String displayname = prefs.getString(ZeoAppContext.PREF_DISP_NAME, "");
                ((TextView) mainActivity.findViewById(R.id.phonenumber_navigation)).setText(user_name.trim());
                String opCode = prefs.getString("PREF_OPCODE", "31050971");
                String outbound_host = prefs.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                String sip_host = prefs.getString("PREF_SIP_HOST", "203.0.113.11");
                // Stored so that getBalance can append the operator code to the balance URL.
                SettingsActivity.OPCODE_VALUE = opCode;
                Helper.omsSetup();
                String net_type = Helper.checkNetworkStatus(mContext);
                String simOpCode = Helper.simOperatorNo(mContext);
                ZeoAppContext.TEMP_NEWCODE = simOpCode;
                // Host choice: on mobile data with a SIM operator outside the two listed codes,
                // PREF_DUDATA_HOST is used, falling back to PREF_OUTBOUND_HOST. Not on Wi-Fi with
                // a listed operator, the data tag is set but the outbound host is kept. Any other
                // case, such as Wi-Fi with any SIM, is tagged "REG_WIFI".
                if (net_type.equals(ZeoAppContext.CONNECTED_TO_DATA) &&
                        (!simOpCode.equals("42402") && !simOpCode.equals("4242"))) {
                    String register_host = prefs.getString("PREF_DUDATA_HOST", null);
                    if (register_host == null)
                        register_host = prefs.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                    outbound_host = register_host;
                    ZeoAppContext.REGISTER_FROM = ZeoAppContext.CONNECTED_TO_DATA;
                } else if (!net_type.equals(ZeoAppContext.CONNECTED_TO_WIFI) && (simOpCode.equals("42402") ||
                        simOpCode.equals("4242"))) {

                    ZeoAppContext.REGISTER_FROM = ZeoAppContext.CONNECTED_TO_DATA;
                } else {
                    ZeoAppContext.REGISTER_FROM = "REG_WIFI";
                }

                // Registration type is passed to the service as the string "1".
                String regType = String.valueOf(1);
                SettingsActivity.mainISipService.register(user_name, user_pass, displayname, opCode, outbound_host, sip_host, regType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.i("Sip service for home activity disconnected");
            // Clearing the shared handle means that service calls made before the next connection
            // find no service.
            SettingsActivity.mainISipService = null;
            serviceBound = false;
        }
    };

    /**
     * A static method, so it works through userAccPrefs and mainActivity, which onCreate must have
     * set. An empty balance triggers a service fetch, and any other balance is written to both
     * balance views.
     */
    public static void getBalance(String balanceSip) {
        if (balanceSip != null && "".equals(balanceSip)) {
            // no balance in the registration reply: ask the service to fetch it
            try {
                // When the stored balance setup is not valid JSON, nothing is fetched and the
                // balance views keep their previous text.
                String balanceJson = userAccPrefs.getString("PREF_OMS_BALANCE_SETUP", "na");
                String userName = userAccPrefs.getString("PREF_USER_NAME", "test");
                String password = userAccPrefs.getString("PREF_USER_PASSWORD", "test");
                if (Helper.isJSONValid(balanceJson)) {
                    JSONObject jsonObject = new JSONObject(balanceJson);
                    // The URL is built from the "swu" template: spaces are removed and $u and $p
                    // are substituted, URL-encoded. For example, "?u=$u&p=$p" with user 100 and
                    // password pw becomes "?u=100&p=pw", and then "&o=" plus OPCODE_VALUE is
                    // appended.
                    String baseUrl = jsonObject.getString("swu").trim().replace(" ", "")
                            .replace("$u", Uri.encode(userName))
                            .replace("$p", Uri.encode(password))
                            .replace(" ", "");
                    baseUrl += "&o=" + SettingsActivity.OPCODE_VALUE;
                    SettingsActivity.mainISipService.fetchBalance(baseUrl);
                }
            } catch (RemoteException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ((TextView) mainActivity.findViewById(R.id.balanceTxt)).setText(balanceSip.trim());
                ((TextView) mainActivity.findViewById(R.id.navMenuBalanceTxt)).setText(balanceSip.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the error flag and reason on SettingsActivity, where other screens can read them.
     * The toast and status line appear only when the service reports no active call, and status
     * 520 also logs the user out through reset. A RemoteException is ignored without any message.
     */
    private void registrationErrorCheck(int status, String reason) {

        SettingsActivity.registrationError = true;
        SettingsActivity.registrationErrorReason = reason;
        try {

            if (!SettingsActivity.mainISipService.isActiveCall()) {
                Toast.makeText(MainActivity.mContext, SettingsActivity.registrationErrorReason, Toast.LENGTH_LONG).show();
                setStatusMsg(SettingsActivity.registrationErrorReason);

                if (status == 520)
                    reset();
            }
        } catch (RemoteException e) {
        }


    }

    /**
     * On API 23 and later, requests microphone permission under request code 1 when it is not yet
     * granted; onRequestPermissionsResult only acts on code 106.
     */
    private void checkPermissions() {
        // Make sure the app has permission to use the microphone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        1);
            }

        }

    }

    private void clearDisplay() {
        dialedNumberField.setText("");
    }

    /**
     * Inserts the key at the cursor while the text is at most 14 characters long, so this path
     * fills at most 15. For example, "123" with the cursor at 1 and key "9" gives "1" + "9" + "23"
     * = "1923", with the cursor moved to 2.
     */
    private void displayKey(String keyText) {

        String dialedNumberFieldText = dialedNumberField.getText().toString();
        if (dialedNumberField.getText().length() <= 14) {
            selectionStart = dialedNumberField.getSelectionStart();
            String dialerText = dialedNumberFieldText.substring(0, selectionStart);
            dialerText += keyText;
            dialerText += dialedNumberFieldText.substring(selectionStart, dialedNumberFieldText.getBytes().length);

            selectionStart++;
            dialedNumberField.setText(dialerText);
            dialedNumberField.setSelection(selectionStart);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three checks are independent ifs. Call history (code 4) and code 5 both copy the
        // "result" extra into the field.
        if (requestCode == callHistoryRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String phoneNumber = data.getStringExtra("result");
                dialedNumberField.setText(phoneNumber);
            }
        }
        if (requestCode == resultRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result");
                dialedNumberField.setText(result);
            }
        }
        // Needs data to be present. Returning from the add-contact screen also lands here, because
        // it shares code 1 with the picker.
        if (requestCode == contactRequestCode && data != null) {
            Uri uri = data.getData();

            if (resultCode == Activity.RESULT_OK) {
                clearDisplay();
                // The picked contact's _ID and HAS_PHONE_NUMBER columns are read; "1" means the
                // contact has a phone number.
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    boolean isPhoneNumber = hasPhone.equalsIgnoreCase("1");
                    if (isPhoneNumber) {
                        // Every returned row overwrites the field, so the last row's number is
                        // what remains.
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[]{contactId}, null);
                        while (phones.moveToNext()) {
                            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Removes everything but letters and digits; for example "+12 (34)
                            // 5-6" becomes "123456".
                            phoneNumber = phoneNumber.replaceAll("[^a-zA-Z0-9]+", "");
                            dialedNumberField.setText(phoneNumber);
                        }
                        phones.close();
                    }
                }
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The picker opens only when the permission helper reports the permissions as granted.
     */
    public void onContactClick(View v) {
        if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
            Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(contactIntent, contactRequestCode);
        }
    }

    /**
     * Opens the system insert-contact screen prefilled with the dialed number; the
     * finishActivityOnSaveCompleted extra returns to this screen after saving.
     */
    public void onContactadd() {
        String number = dialedNumberField.getText().toString();
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startActivityForResult(intent, contactRequestCode);
    }

    /**
     * Static wrappers that let outside code and the anonymous listeners reach the private
     * backspace, error and clear methods of a given instance.
     */
    public static String getBackPressedText(MainActivity main) {
        return main.backPressed();
    }

    public static void checkRegistrationError(MainActivity main, int status, String msg) {
        main.registrationErrorCheck(status, msg);
    }

    public static void clearDialedNumber(MainActivity main) {
        main.clearDisplay();
    }

    // removes the character before the cursor, or the selected range
    private String backPressed() {
        // Works on the snapshot taken by the backspace listener. With a cursor and no selection,
        // "12345" at 3 becomes "12" + "45" = "1245" and the cursor moves to 2. A range from 1 to 3
        // gives "1" + "45" = "145" with the cursor at 1. With the cursor at 0 the text is set back
        // unchanged.
        String dialerText = displayedText;
        if (selectionStart == 0 && selectionEnd == 0) {
            // nothing before the cursor to remove
        } else if (selectionStart == selectionEnd && selectionStart > 0) {
            String first = displayedText.substring(0, selectionStart);
            String last = displayedText.substring(selectionStart, dialerText.getBytes().length);
            first = first.substring(0, first.getBytes().length - 1);
            dialerText = first + last;
            selectionStart--;
        } else if (selectionStart != selectionEnd) {
            String first = displayedText.substring(0, selectionStart);
            String last = displayedText.substring(selectionEnd, dialerText.getBytes().length);
            dialerText = first + last;
        }
        dialedNumberField.setText(dialerText);
        dialedNumberField.setSelection(selectionStart);


        return dialerText;
    }

    /**
     * super is never called, so back never closes the screen directly: it offers the exit dialog
     * when no call is active and does nothing during a call.
     */
    @Override
    public void onBackPressed() {

        try {
            if (!SettingsActivity.mainISipService.isActiveCall()) {
                onExitClick();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sipServiceIntent = new Intent(this, SipService.class);
        // The connection callback runs on the main thread after onCreate returns, so mainActivity
        // and mContext, which are set below, are in place when it registers.
        bindService(sipServiceIntent, sipServiceConnection, BIND_AUTO_CREATE);
        // Not exported, so only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(this, homeActivityReceiver,
                new IntentFilter("com.mabrookfone.ua.homereceiver"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        setAlreadyLogged();
        mainActivity = this;
        mContext = getApplicationContext();
        // permitAll lets the main thread do network and disk work, such as the service calls and
        // preference commits here, without StrictMode penalties.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        callLogHelper = new CallLogHelper(this);


        userAccPrefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        // Header text for the toolbar title; it is null when nothing is stored.
        headerData = userAccPrefs.getString("PREF_HEADER_DATA", null);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The audio manager is shared through SettingsActivity.
        SettingsActivity.am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // Any failure while installing the toolbar as the action bar is ignored, and the screen
        // continues without a title.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(headerData);

        } catch (Exception e) {

        }

        mTitle = mDrawerTitle = getTitle();


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The toggle links the drawer to the toolbar icon; both overrides only call super.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  // host Activity
                mDrawerLayout,         // DrawerLayout object
                toolbar,
                R.string.drawer_open,  // "open drawer" description for accessibility
                R.string.drawer_close  // "close drawer" description for accessibility
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawers();
                navigationMenuClick(menuItem.getItemId());
                return true;
            }
        });

        // The toolbar icon opens the left drawer when it is closed and closes it when it is open.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        dialedNumberField = (PhoneNumberText) findViewById(R.id.dailedNumber);
        dialedNumberField.setRawInputType(InputType.TYPE_CLASS_TEXT);

        callLogHelper = new CallLogHelper(this);

        backDeleteButton = (ImageButton) findViewById(R.id.backDelete);


        CircleButton callLogoButton = (CircleButton) findViewById(R.id.phone_dial);
        callLogoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCallClick();
            }
        });


        // Backspace takes a snapshot of the cursor, selection and text, then deletes through
        // backPressed; a long press clears the whole field instead.
        backDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionStart = dialedNumberField.getSelectionStart();
                selectionEnd = dialedNumberField.getSelectionEnd();
                displayedText = dialedNumberField.getText().toString();
                getBackPressedText(MainActivity.this);
            }
        });

        backDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                clearDialedNumber(MainActivity.this);
                return true;
            }
        });

        Helper.checkAndRequestPermissions(mContext, mainActivity);

    }

    /**
     * Logs out: auto-login is turned off, the current main screen is finished and StartActivity is
     * opened. The sign-out menu item and status 520 lead here.
     */
    public void reset() {
        SharedPreferences userAccPreferences = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userAccPreferences.edit();
        editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
        editor.commit();

        editor.apply();
        MainActivity.mainActivity.finish();

        Intent intent = new Intent(MainActivity.mainActivity, StartActivity.class);
        MainActivity.mainActivity.startActivity(intent);

    }

    /**
     * Same flow as reset, reached from the drawer's Reset item.
     */
    public void resetDialer() {
        SharedPreferences userAccPreferences = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userAccPreferences.edit();
        editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
        editor.commit();
        MainActivity.mainActivity.finish();

        Intent intent = new Intent(MainActivity.mainActivity, StartActivity.class);
        MainActivity.mainActivity.startActivity(intent);

    }

    /**
     * Shuts the service down through the binder only when it is bound, stops it and closes the
     * screen.
     */
    public void onShutdown(View view) {
        try {
            if (serviceBound) {
                SettingsActivity.mainISipService.shutdown();
            }
            stopService(sipServiceIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Unregisters only while bound; the exit dialog calls it with a null view before killing the
     * process.
     */
    public void onUnRegisterClick(View view) {
        try {
            if (serviceBound) {
                SettingsActivity.mainISipService.unRegister();
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks PREF_ALREADY_LOGGED as true on every onCreate.
     */
    public void setAlreadyLogged() {
        SharedPreferences userAccPreferences = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userAccPreferences.edit();
        editor.putBoolean(ZeoAppContext.PREF_ALREADY_LOGGED, true);
        editor.commit();
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        return true;

    }

    /**
     * CallHistoryFragment is started as an activity under code 4, and its "result" number is
     * copied into the field in onActivityResult.
     */
    public void onCallHistoryClick(View v) {
        if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
            Intent goToCallhistory = new Intent(this, CallHistoryFragment.class);
            startActivityForResult(goToCallhistory, callHistoryRequestCode);
        }
    }

    /**
     * Without an active, connected network only a toast is shown. An empty field fills in a number
     * from the call log without calling, so a second press places the call. Otherwise the number,
     * with whitespace removed ("12 34" becomes "1234"), is left in SettingsActivity.callingNumber
     * for CallLandingActivity.
     */
    public void onCallClick() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnected() && activeNetwork.isAvailable();

        if ((activeNetwork == null) || (!isConnected)) {
            Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
        } else {


            SettingsActivity.callingNumber = dialedNumberField.getText().toString().replaceAll("\\s", "");

            try {
                // A failure here is ignored so that the call can still go ahead.
                Helper.omsSetup();
            } catch (Exception e) {

            }


            if (SettingsActivity.callingNumber.equals("")) {
                redial();
            } else {


                if (!SettingsActivity.callingNumber.equals("")) {
                    if (SettingsActivity.callingNumber.length() > 0) {
                        SettingsActivity.callingNumber = SettingsActivity.callingNumber.replaceAll("\\s", "");
                        Intent dialerIntent = new Intent(this, CallLandingActivity.class);
                        startActivity(dialerIntent);
                    }
                }
            }

        }
    }

    public void redial() {
        // Fills the field with the number CallLogHelper.getfirst_Contact returns.
        String lastNumber = callLogHelper.getfirst_Contact();
        dialedNumberField.setText(lastNumber);

    }

    @Override
    public void onDestroy() {
        // Any exception from unbinding or unregistering is swallowed so that super.onDestroy still
        // runs.
        try {
            // released whether or not the service is connected now
            unbindService(sipServiceConnection);
            unregisterReceiver(homeActivityReceiver);
            serviceBound = false;
        } catch (Exception ex) {
        }
        super.onDestroy();

    }

    @Override
    public void onResume() {
        try {
            // When the microphone test fails, the background task runs
            // Helper.iterateInstalledApps; any exception, including one from opening the recorder,
            // is ignored.
            if (!validateMicAvailability()) {
                new CheckMicAccecc().execute();
            }

        } catch (Exception e) {

        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission starts as granted and is then overwritten with the actual results, so
        // permissions missing from the request count as granted. A denial leads to a toast when no
        // rationale is due for any of the three, and otherwise to a dialog whose OK button
        // requests them again.
        if (requestCode == 106) {
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        // permanently denied: the user has to enable them in the system settings
                        Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                    } else {
                        showDialogOK("Contacts,Audio,PhoneState Permission required for this app",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            Helper.checkAndRequestPermissions(mContext, mainActivity);
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, so the listener must check which button was pressed.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create().show();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Runs Helper.iterateInstalledApps off the main thread; the result is always an empty string
     * and onPostExecute does nothing with it.
     */
    private class CheckMicAccecc extends AsyncTask<String, Void, String> {


        public CheckMicAccecc() {
        }


        @Override
        public String doInBackground(String... urls) {
            final String response = "";
            try {
                Helper.iterateInstalledApps();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(String result) {
        }
    }

    /**
     * Posted to the UI thread. It turns off auto-login, finishes the screen, opens StartActivity
     * and shows a centred wrong-credentials toast.
     */
    public void forbidden() {
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences userAccPreferences = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userAccPreferences.edit();
                editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);

                editor.commit();

                MainActivity.mainActivity.finish();
                Intent intent = new Intent(MainActivity.mainActivity, StartActivity.class);
                MainActivity.mainActivity.startActivity(intent);

                Toast toast = Toast.makeText(MainActivity.mainActivity, "Username / Password Wrong ", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

    }

    // checks whether the microphone can be opened and started right now
    private boolean validateMicAvailability() {

        boolean available = true;
        // Opens the microphone at 44100 Hz mono with the default encoding and a 44100-byte buffer.
        // It reports unavailable when the recorder is not stopped at first, or when it does not
        // enter the recording state after the start. The recorder is always released in the
        // finally block, and exceptions reach onResume's catch.
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                available = false;

            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                available = false;

            }
            recorder.stop();
        } finally {
            recorder.release();
        }

        return available;
    }

    public void onExitClick() {
        // "No" only dismisses the dialog. "Yes" unregisters, finishes the screen and kills the
        // whole process, which also ends anything else running in it.
        new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Do you want to Exit ?")
                .setNegativeButton(android.R.string.no, null)

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onUnRegisterClick(null);
                        MainActivity.this.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                }).create().show();
    }

    /**
     * Only stores the title; super is not called, so the window title is not changed.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    /**
     * The blink fades the key out over 100 ms and back once in reverse. The 40-character check
     * here is looser than displayKey's own limit of 15, so displayKey sets the real cap.
     */
    public void numberOnClick(View view) {
        dialedNumberField = (PhoneNumberText) findViewById(R.id.dailedNumber);
        if (dialedNumberField.getText().toString().length() < 40) {
            Animation blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
            blinkAnimation.setDuration(100);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setBackgroundColor(Color.WHITE);
            blinkAnimation.setRepeatCount(1);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            view.startAnimation(blinkAnimation);
            switch (view.getId()) {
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
                case R.id.num_hash:
                    displayKey("#");
                    break;
                case R.id.num_star:
                    displayKey("*");
                    break;
                case R.id.num_zero:
                    displayKey("0");
                    break;
            }

        }
    }

    /**
     * Uses the static instance, so the status line of the most recently created screen is updated
     * even when this is called on another one.
     */
    public void setStatusMsg(String msg) {
        ((TextView) mainActivity.findViewById(R.id.statusTxt)).setText(msg);
    }

    /**
     * Handles NavigationView items: settings opens the preference screen, and sign-out logs out
     * only when no call is active.
     */
    public void navigationMenuClick(int id) {

        switch (id) {
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsPreferenceActivity.class));
                break;
            case R.id.nav_signout:
                try {
                    if (!SettingsActivity.mainISipService.isActiveCall()) {
                        reset();
                    }
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Handles header views in the drawer; each item closes the drawer first, and the call log and
     * QR items do nothing more.
     */
    public void navigationMenuOnClick(View v) {
        switch (v.getId()) {
            case R.id.navMenuMyaccount:
                mDrawerLayout.closeDrawers();
                startActivity(new Intent(this, myaccount.class));
                break;
            case R.id.navCalllog:
                mDrawerLayout.closeDrawers();
                break;
            case R.id.navMenuLogout:
                mDrawerLayout.closeDrawers();
                try {
                    if (!SettingsActivity.mainISipService.isActiveCall()) {
                        onExitClick();
                    }
                } catch (RemoteException e) {
                }
                break;
            case R.id.navMenuReset:
                mDrawerLayout.closeDrawers();
                resetDialer();
                break;
            case R.id.navMenuAbout:
                mDrawerLayout.closeDrawers();
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.navSubMenuQRscanner:
                mDrawerLayout.closeDrawers();
                break;
            case R.id.navMenupolicy:
                mDrawerLayout.closeDrawers();
                startActivity(new Intent(this, PrivacypolicyActiviy.class));
                break;

        }
    }

    public void scanBar() {
    }

    /**
     * Shows a message dialog on the current main screen; DONE only dismisses it.
     */
    public void scannerdialog(String msg) {
        new AlertDialog.Builder(mainActivity)
                .setTitle("Recharge Status   ")
                .setMessage(msg)
                .setPositiveButton("DONE", null)
                .create().show();

    }

}
