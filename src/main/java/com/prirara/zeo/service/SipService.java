/*
 * Runs a bound Android service whose ISipServiceInterface binder drives SIP registration, calls,
 * opcode fetches and balance queries. Binder calls store credentials in both this service's fields
 * and the DataObject singleton. Register, call, hang-up and fetch work is queued on one shared
 * HandlerThread, so those tasks run one at a time in the order they were posted, while balance
 * queries use their own short-lived threads. Every SIP object reports through the single callBack,
 * which turns results into broadcasts limited to this package and, for call states, a foreground
 * notification with id 12345. onCreate calls init, so the fetch and balance objects are requested
 * before any client can bind.
 */
package com.prirara.zeo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.RequiresApi;

import com.prirara.zeo.R;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.SimpleLoggerImpl;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.sip.SipBalance;
import com.prirara.zeo.sip.SipCallBack;
import com.prirara.zeo.sip.SipFetch;
import com.prirara.zeo.sip.SipInvite;
import com.prirara.zeo.sip.SipRegister;
import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.utils.ZeoAppContext;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SipService extends Service {

	/**
	 * Static, so one executor thread is shared by every instance of this service in the process;
	 * createLooper builds it lazily.
	 */
	public static HandlerThread executorThread;
	public static Logger logger = new SimpleLoggerImpl(SipService.class);
	public NotificationManager notificationManager = null;

	/**
	 * Working copies of the account settings read by the executor tasks; reloadConfig refills all
	 * but sipRealm from DataObject.
	 */
	public String userName;
	public String password;
	public String opcode;
	public String outbound;
	public String sipHost;
	public String sipRealm;
	public String fetchNumber;

	/**
	 * Static, so these SIP objects outlive a single service instance and are reused or replaced,
	 * not rebuilt, when the service is recreated in the same process.
	 */
	public static SipInvite sipInvite;
	public static SipFetch sipFetch;
	public static SipRegister sipRegister;
	public static SipBalance sipBalance;

	public SipServiceExecutor mExecutor;

	public SipService() {
		logger.d("Sip Service instance created....");
	}

	/**
	 * Binder handed to bound clients by onBind. Its methods run on binder threads, so any that
	 * touch SIP objects directly race with tasks already on the executor.
	 */
	public final ISipServiceInterface.Stub mBinder = new ISipServiceInterface.Stub() {

		@Override
		public void fetchBalance(final String balanceUrl) throws RemoteException { // fetch balance
			// Runs on a new thread rather than the executor, so it is not ordered after register
			// or fetch tasks. opcode and outbound are read when the thread runs, not when the call
			// is made. A call that comes before init's thread has built the handler builds it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					DataObject.getDataObjectInstance();

					if (sipBalance == null)
						sipBalance = new SipBalance(callBack);
					sipBalance.send(opcode, outbound, balanceUrl, "udp");
				}
			}).start();
		}

		@Override
		public void fetchOpcode(String fetchServer, String newOpcode)
				throws RemoteException {
			// Only the opcode and fetch server are recorded here; the send itself is deferred.
			// Because onCreate posts init's SipFetch creation to the same executor first, this
			// task finds sipFetch already built.
			DataObject dataObject = DataObject.getDataObjectInstance();
			// The newOpcode argument is stored as the opcode, both in DataObject and in the field
			// that later register and call tasks read.
			dataObject.setOpcode(newOpcode);
			opcode = newOpcode;
			fetchNumber = fetchServer;
			// The task sends this call's own values, even when another fetchOpcode call comes in
			// before it runs.
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					sipFetch.send(fetchServer, newOpcode);
				}
			});
		}

		@Override
		public void loadSettings(String mparam, String ptime,
				int tcpPtime, int omsSockIncrement, int omsTcpCount,
				boolean splitAudio, boolean isStun, boolean isVad,
				int udpPortCount, int spUdpPortCount) throws RemoteException {

			// Only stores these media settings in the DataObject singleton; it starts no task and
			// changes no existing SIP object.
			DataObject dataObject = DataObject.getDataObjectInstance();
			dataObject.setMparam(mparam);
			dataObject.setPtime(ptime);
			dataObject.setTcpPtime(tcpPtime);
			dataObject.setOmsTcpCount(omsTcpCount);
			dataObject.setOmsSockIncrement(omsSockIncrement);
			dataObject.setSplitAudio(splitAudio);
			dataObject.setStun(isStun);
			dataObject.setVad(isVad);
			dataObject.setOmsUdpPortCount(udpPortCount);
			dataObject.setOmsSpUdpPortCount(spUdpPortCount);
		}

		@Override
		public void init() throws RemoteException {

			// SipFetch is built on the executor, not here, so any fetch task posted later is
			// queued behind its creation.
			if (sipFetch == null) {
				SipService.this.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						sipFetch = new SipFetch(callBack);
						logger.v("Fetch service created");
					}
				});
			}

			if (sipBalance == null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						sipBalance = new SipBalance(callBack);
					}
				}).start();
			}
		}

		@Override
		public void register(String newUserName, String newPassword, String displayName,
				String newOpcode, String outboundHost, String newSipHost,
				String regType) throws RemoteException {

			// reloadConfig runs first, but the assignments below overwrite every field it sets, so
			// the new arguments always win. sipRealm comes only from regType and is not stored in
			// DataObject.
			DataObject dataObject = DataObject.getDataObjectInstance();

			reloadConfig();
			clearNotify();

			dataObject.setUserName(newUserName);
			dataObject.setPassword(newPassword);
			dataObject.setDisNo(displayName);
			dataObject.setOpcode(newOpcode);
			dataObject.setOutbound(outboundHost);
			dataObject.setSipHost(newSipHost);
			SipService.this.userName = newUserName;
			SipService.this.password = newPassword;
			SipService.this.opcode = newOpcode;
			SipService.this.outbound = outboundHost;
			SipService.this.sipHost = newSipHost;
			SipService.this.sipRealm = regType;
			// The task reads the fields when it runs, not when register is called, so two quick
			// register calls both register with the later values. The old registration is
			// unregistered and shut down before the new one starts, and both happen on the
			// executor thread.
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					if (sipRegister != null) {
						sipRegister.unregister();
						sipRegister.shutdown();
					}
					sipRegister = new SipRegister(userName, password, sipHost,
							outbound, opcode, callBack, sipRealm);
					sipRegister.start();
				}
			});
		}
		
		@Override
		public void unRegister() throws RemoteException { 
			// Runs on the binder thread, not the executor. Like register and shutdown, it shuts
			// the registration down after unregistering.
			if (sipRegister != null) {
				sipRegister.unregister();
				sipRegister.shutdown();
				sipRegister = null;
			}
		}

		@Override
		public void makeCall(String phoneNumber) throws RemoteException {
			// Each call starts with the microphone on, as after mute(false).
			UdpAudio.micOn = true;
			clearNotify();
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// A previous session is shut down before a new SipInvite is built, so at most
					// one SipInvite is held in sipInvite at a time.
					if (sipInvite != null) {
						sipInvite.shutdown();
					}
					sipInvite = new SipInvite(userName, password, sipHost,
							outbound, opcode, callBack, getApplicationContext());
					sipInvite.makeCall(phoneNumber);
				}
			});
		}

		@Override
		public void hangUp() throws RemoteException { // bye call session
			// Queued rather than run directly, so a hang-up sent right after makeCall acts on the
			// new SipInvite built by that earlier task.
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					clearNotify();
					if (sipInvite != null) {
						sipInvite.hangup();
					}
				}
			});
		}

		@Override
		public void mute(boolean isMute) throws RemoteException { // mutes call session
			// Writes the static flag straight away on the binder thread, so it takes effect
			// without waiting for queued tasks.
			UdpAudio.micOn = !isMute;
		}

		@Override
		public int getActiveTime() throws RemoteException {
			return 0;
		}

		@Override
		public boolean isActiveCall() throws RemoteException { // gets setup status
			// Reports false when no SipInvite has been built yet.
			boolean active = false;
			if (sipInvite != null) {
				active = sipInvite.isActiveCall();
			}
			return active;
		}

		@Override
		public void clearnotify() throws RemoteException {
			clearNotify();
		}

		@Override
		public void checkActiveCall() throws RemoteException { // check status
			// Brings CallLandingActivity forward only when a session exists and reports itself
			// active; otherwise it does nothing.
			if (sipInvite != null) {
				if (sipInvite.isActiveCall()) {
					startInCall(SipService.this);
				}
			}
		}

		@Override
		public void shutdown() throws RemoteException {

			// Runs on the binder thread. Each existing SIP object is shut down and the
			// registration is unregistered first, and stopSelf is called at the end whichever
			// objects existed.
			if (sipInvite != null) {
				sipInvite.shutdown();
			}
			if (sipRegister != null) {
				sipRegister.unregister();
				sipRegister.shutdown();
			}
			if (sipFetch != null) {
				sipFetch.shutdown();
				SipService.this.stopSelf();
			}
			if (sipBalance != null) {
				sipBalance.shutdown();
				SipService.this.stopSelf();
			}

			SipService.this.stopSelf();
		}

		@Override
		public void speakerPhone(boolean isSpeakerMode) throws RemoteException {
			// Both audio-route methods only forward to the current SipInvite and are ignored when
			// there is no session. isSpeakerMode is not passed on: the invite toggles its own
			// state.
			if (sipInvite != null) {
				sipInvite.toggleSpeakerMode();
			}
		}

		@Override
		public void toggleBluetooth() throws RemoteException {
			if (sipInvite != null) {
				sipInvite.toggleBluetooth();
			}

		}
	};

	/**
	 * Keeps the service only through a WeakReference so the handler does not hold it in memory;
	 * handleMessage returns early once it has been collected.
	 */
	private static class ServiceHandler extends Handler {
		public WeakReference<SipService> serviceRef;

		public ServiceHandler(SipService sipService) {
			serviceRef = new WeakReference<SipService>(sipService);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SipService service = serviceRef.get();
			if (service == null) {
				return;
			}
		}
	};

	/**
	 * Single listener passed to every SIP object this service builds. Each method forwards its
	 * result as a broadcast through the static send helpers below.
	 */
	public SipCallBack callBack = new SipCallBack() {
		@Override
		public void callStatusCallback(int callStatus, int sigStatus,
				String desc) {

			SipService.sendInCallMessage(SipService.this, callStatus,
					sigStatus, desc, ZeoAppContext.SIG_TYPE_INVITE);

		}

		@Override
		public void registrationCallback(int regStatus, String desc,
				String balance) {

			SipService.sendHomeMessage(SipService.this, regStatus, desc,
					ZeoAppContext.SIG_TYPE_REGISTER, balance);

		}

		@Override
		public void udpBalanceCallback(int balStatus, String balance) {

			SipService.sendHomeMessage(SipService.this, balStatus, "sipbalance",
					ZeoAppContext.SIG_TYPE_BALANCE, balance);

		}

		@Override
		public void udpFetchCallback(int udpStatus, String outboundNo,
				String sipBalance, String remoteSip, String lediosHeader,
				String lediosFooter, String callerDp, String omsSettings,
				String udpResult, String balanceSetup) {

			// Any status other than 3000 is reported with the placeholder response instead of
			// JSON.
			String udpResponse = "emptyRes";
			if (udpStatus == 3000) {
				JSONObject fetch_response = new JSONObject();
				
				try {

					logger.e("Fetch :" + udpResult.trim());
					fetch_response.put("status", udpStatus);
					fetch_response.put("sip", remoteSip.trim());
					fetch_response.put("outBound", outboundNo.trim());
					fetch_response.put("balance", sipBalance.trim());
					fetch_response.put("footer", lediosFooter.trim());
					fetch_response.put("header", lediosHeader.trim());
					fetch_response.put("dp", callerDp.trim());
					fetch_response.put("outdu", udpResult.trim());
					// Spaces are removed from balSetup everywhere, not just at the ends: a value
					// of " 1 2 " is stored as "12".
					fetch_response.put("balSetup", balanceSetup.trim().replace(" ", ""));
					fetch_response.put("omsSettings", omsSettings.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				udpResponse = fetch_response.toString();
			}

			// The same fetch result is broadcast twice, once to the start receiver and once to the
			// in-call receiver action used by sendMessageToMainudp.
			SipService.sendStartMessage(SipService.this, udpStatus, "",
					ZeoAppContext.SIG_TYPE_FETCH, udpResponse);

			SipService.sendMainUdpMessage(SipService.this, udpStatus, "",
					ZeoAppContext.SIG_TYPE_FETCH, udpResponse);

		}

		@Override
		public void connectedTime(long startTime) {

		}

	};

	/**
	 * Static forwarders that let callers outside an instance reach the private senders and
	 * startInCallActivity; each needs a non-null service.
	 */
	public static void startInCall(SipService sipService) {
		sipService.startInCallActivity();
	}

	public static void sendInCallMessage(SipService sipService, int status,
			int sigstatus, String reply, int sigType) {
		sipService.sendMessageToInCall(status, sigstatus, reply, sigType);
	}

	public static void sendHomeMessage(SipService sipService, int regStatus,
			String desc, int sigType, String sipBalance) {
		sipService.sendMessageToHome(regStatus, desc, sigType, sipBalance);
	}

	public static void sendStartMessage(SipService sipService, int regStatus,
			String desc, int sigType, String udpResponse) {
		sipService.sendMessageToStart(regStatus, desc, sigType, udpResponse);
	}

	public static void sendMainUdpMessage(SipService sipService, int regStatus,
			String desc, int sigType, String udpResponse) {
		sipService.sendMessageToMainudp(regStatus, desc, sigType, udpResponse);
	}

	/**
	 * Copies the stored account values from DataObject into the fields read by the executor tasks.
	 * sipRealm is not stored there, so it is left unchanged.
	 */
	public void reloadConfig() {
		DataObject dataObject = DataObject.getDataObjectInstance();
		userName = dataObject.getUserName();
		password = dataObject.getPassword();
		opcode = dataObject.getOpcode();
		outbound = dataObject.getOutbound();
		sipHost = dataObject.getSipHost();
	}

	private void sendMessageToInCall(int callStatus, int sigStatus,
			String sigReason, int signalType) {
		// sigReason must be non-null. "Connected" or 3015 shows a running chronometer. "Session
		// in progress" or 3014 shows the notification without one.
		if (sigReason.equals("Connected") || callStatus==3015) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				appNotifyOreo(sigReason, true);
			} else
				appNotify(1, sigReason, true);
		}

		if (sigReason.equals("Session in progress") || 
				callStatus == 3014) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				appNotifyOreo(sigReason, false);
			} else
				appNotify(1, sigReason, false);
		}
		
		

		// 3026 or any of these three reasons removes the notification and leaves the foreground
		// state; the broadcast below is still sent.
		if (callStatus == 3026 || sigReason.equals("bye") || sigReason.equals("Request Terminated") || sigReason.equals("Call Closed")) {
			clearNotify();
		}

		// Notify InCall Receiver
		Intent intent = new Intent();
		intent.setAction("com.mabrookfone.ua.incallreceiver");
		intent.putExtra("SIG_CALL_STATUS", callStatus);
		intent.putExtra("sig_status", sigStatus);
		intent.putExtra("Signal_type", signalType);
		intent.putExtra("sig_reason", sigReason);
		// setPackage restricts delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void sendMessageToHome(int regStatus, String desc, int sigType,
			String sipBalance) {
		Intent intent = new Intent();
		intent.setAction("com.mabrookfone.ua.homereceiver");
		intent.putExtra("sig_status", regStatus);
		intent.putExtra("Signal_type", sigType);
		intent.putExtra("sig_reason", desc);
		// Balance text rides along with the registration status, so one receiver handles both the
		// register and balance signal types.
		intent.putExtra("Signal_sip_bal", sipBalance);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void sendMessageToMainudp(int regStatus, String desc, int sigType,
			String udpResponse) {
		// Notify InCall Receiver
		Intent intent = new Intent();
		intent.setAction("com.mabrookfone.ua.incallreceiver");
		intent.setPackage(getPackageName());
		intent.putExtra("sig_status", regStatus);
		intent.putExtra("Signal_type", sigType);
		intent.putExtra("udpresponse", udpResponse.toString());
		intent.putExtra("sig_reason", desc);
		sendBroadcast(intent);
	}

	private void sendMessageToStart(int regStatus, String desc, int sigType,
			String udpResponse) {
		Intent intent = new Intent();
		intent.setAction("com.com.mabrookfone.ua.startreceiver");
		intent.setPackage(getPackageName());
		intent.putExtra("sig_status", regStatus);
		intent.putExtra("Signal_type", sigType);
		intent.putExtra("udpresponse", udpResponse.toString());
		intent.putExtra("sig_reason", desc);
		sendBroadcast(intent);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no activity task to start
	 * into.
	 */
	private void startInCallActivity() {
		Intent intent = new Intent(this, CallLandingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Pre-Oreo notification path; getNotification is the deprecated builder call, hence the
	 * suppression. It relies on notificationManager having been set in onCreate.
	 */
	@SuppressWarnings("deprecation")
	public void appNotify(int noId, String message, Boolean isConnected) {
		try {

			Intent landingIntent = new Intent(getApplicationContext(),
					CallLandingActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					landingIntent, 0);
			Notification.Builder builder = new Notification.Builder(this);
			builder.setSmallIcon(R.drawable.ic_launcher);
			// Ongoing, so the user cannot swipe the call notification away while it is shown.
			builder.setOngoing(true);

			if (isConnected) {
				builder.setUsesChronometer(true);
			} else
				builder.setUsesChronometer(false);

			builder.setContentIntent(contentIntent);
			builder.setTicker(getResources().getText(R.string.app_name));
			builder.setContentText(message);
			builder.setContentTitle(getResources().getText(R.string.app_name));
			// The same id 12345 is used for startForeground, notify and the cancel in clearNotify,
			// so each update replaces the one call notification.
			startForeground(12345, builder.getNotification());
			// Any failure while building or posting the notification is swallowed, so a call
			// continues without one.
			notificationManager.notify(12345, builder.getNotification());
		} catch (Exception e) {

		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public void appNotifyOreo(String message, boolean isConnected) {
		try {

			Intent landingIntent = new Intent(getApplicationContext(),
					CallLandingActivity.class);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					landingIntent, 0);

			// Fetched here as well as in onCreate, so the channel can still be registered if the
			// field is still null.
			if (null == notificationManager) {
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}

			NotificationChannel notificationChannel;
			// The app name serves as both channel id and channel name; registering an existing id
			// again only updates it.
			String CHANNEL_ID = getString(R.string.app_name);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationChannel = new NotificationChannel(CHANNEL_ID,
						CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			} else
				notificationChannel = null;

			notificationChannel.setDescription(CHANNEL_ID);
			// Sound is turned off for the channel so that state updates posted during a call make
			// no sound.
			notificationChannel.setSound(null, null);
			// Register the channel with the system based on (Android) API Level
			notificationManager.createNotificationChannel(notificationChannel);

			Notification.Builder notBuilder = new Notification.Builder(
					getApplicationContext(), CHANNEL_ID);
			notBuilder.setContentTitle(getString(R.string.app_name));
			notBuilder.setContentText(message);
			notBuilder.setTicker(getResources().getText(R.string.app_name));
			notBuilder.setContentIntent(contentIntent);
			notBuilder.setSmallIcon(R.drawable.ic_launcher);
			notBuilder.setPriority(Notification.PRIORITY_DEFAULT);

			if (isConnected) {
				notBuilder.setUsesChronometer(true);
			} else
				notBuilder.setUsesChronometer(false);

			notBuilder.build();
			// On Oreo and later the notification is shown only through startForeground, with the
			// same id 12345 as the older path.
			startForeground(12345, notBuilder.build());
		} catch (Exception e) {
			logger.e(e);
		}
	}

	/**
	 * Removes the foreground state and the notification. Any exception is ignored, so this can be
	 * called when nothing is showing.
	 */
	public void clearNotify() {
		try {
			stopForeground(true);
			stopForeground(false);
			stopSelf(12345);
			NotificationManager notificationsManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationsManager.cancel(12345);
		} catch (Exception ee) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		logger.d("Sip Service onCreate....");
		// Set before init and before any call notification, because appNotify uses this field
		// without checking it for null.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
		
			// Called directly on the local binder object, not across processes, so the fetch and
			// balance objects are requested before any client binds.
			mBinder.init();
		} catch (RemoteException e) {
			logger.e(e);
		}
		
		super.onCreate();

	}

	@Override
	public void onDestroy() {

		// Shuts down the same SIP objects, in the same order, as the binder's shutdown before
		// tearing the service down.
		if (sipInvite != null) {
			sipInvite.shutdown();
		}
		if (sipRegister != null) {
			sipRegister.unregister();
			sipRegister.shutdown();
		}
		if (sipFetch != null) {
			sipFetch.shutdown();
			SipService.this.stopSelf();
		}
		if (sipBalance != null) {
			sipBalance.shutdown();
			this.stopSelf();
		}
		this.clearNotify();
		this.stopSelf();
		android.os.Process.killProcess(android.os.Process.myPid());
		this.stopForeground(false);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the restart may
		// pass a null intent, which this method ignores.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		try {
			// Removes the call notification when the user removes the app's task from recents.
			clearNotify();
		} catch (Exception exception) {
		}
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Lazily starts the single named HandlerThread. getLooper waits until that thread has prepared
	 * its looper, so the Handler built on it can use it at once.
	 */
	public static Looper createLooper() {
		// Create a new thread and associated message queue
		// to execute all service operations
		if (executorThread == null) {
			logger.d("Creating new handler thread");
			executorThread = new HandlerThread("SipService.Executor");
			executorThread.start();
		}
		return executorThread.getLooper();
	}

	public SipServiceExecutor getExecutor() {
		if (mExecutor == null) {
			mExecutor = new SipServiceExecutor(this);
		}
		return mExecutor;
	}

	/**
	 * Runnable whose task may throw SameThreadException; run catches it and logs it instead of
	 * passing it up.
	 */
	public abstract static class SipRunnable implements Runnable {
		public abstract void runTask() throws SameThreadException;

		@Override
		public void run() {
			try {
				runTask();
			} catch (SameThreadException e) {
				logger.e("Not done from same thread");
			}
		}
	}

	/**
	 * Handler on the shared executor looper. Tasks posted with execute run one after another in
	 * the order they were posted, on that one thread.
	 */
	public static class SipServiceExecutor extends Handler {
		public WeakReference<SipService> serviceRef;

		public SipServiceExecutor(SipService service) {
			super(createLooper());
			serviceRef = new WeakReference<SipService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			Object payload = msg.obj;
			// Only Runnable payloads are run; any other message is logged and dropped.
			if (payload instanceof Runnable) {
				executeInternal((Runnable) payload);
			} else {
				logger.w("SipServiceExecutor can't handle msg: " + msg);
			}
		}

		private void executeInternal(Runnable task) {
			try {
				task.run();
			} catch (Throwable throwable) {
				logger.e("run task: " + task, throwable);
			}
		}

		public void execute(Runnable task) {
			// Wraps the task as msg.obj with what 0 and queues it for handleMessage. It returns
			// without waiting for the task to run.
			Message.obtain(this, 0, task).sendToTarget();
		}
	}

	/**
	 * Inner, non-static class, so an instance can be created only from an existing SipService.
	 */
	public class SameThreadException extends Exception {
		public static final long serialVersionUID = -905639124232613768L;

		/**
		 * Default ctor.
		 */
		public SameThreadException() {
			super("Should be launched from a single worker thread");
		}
	}
	
}
