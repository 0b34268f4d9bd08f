/*
 * Drives the TV guard: bytes read from a PL2303 USB serial device go through onRecvData into
 * SerialProtocol, which posts parsed commands to the Handler given to startRecv. handleMessage
 * turns those commands into moves of a five-state machine: idle, close sound, close alert, break
 * and no device. A too-close signal starts a chain of two named timers whose tasks post built-in
 * commands back through the same Handler, so the alert escalates from sound to an alert window.
 * Settings frames switch eye protection, adult mode, force mode and kid break, and each change is
 * written to preferences and broadcast. Scheduled shutdowns go through AlarmManager and return as
 * broadcasts handled by handleBroadcast.
 */
package cn.daltetor.tvhousekeeper;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.daltetor.comm.CommUtils;
import cn.daltetor.comm.DatetimeUtils;
import cn.daltetor.comm.MediaTools;
import cn.daltetor.comm.SystemUtils;
import cn.daltetor.comm.TimerManager;

import com.solmetra.android.usb.pl2303hxa.PL2303Driver;

import java.util.Date;
import java.util.TimerTask;

/**
 * One object acts as both the serial receive listener and the protocol's command handler, so it
 * owns the device, the parser, the windows and the state.
 */
public class GreenTVModel implements SerialDevice.RecvInterface, SerialProtocol.HandleInterface {
	/**
	 * Set by the constructor; getInstance reads mTvModel through it, so a model must be built
	 * before getInstance is used.
	 */
	public static GreenTVApplication mApp = null;
	public static final boolean isServiceMode = true;

	
	public static final int PERMISSION_REQUEST_COARSE_LOCATION = 2817;
	public static final int PERMISSION_REQUEST_CAMERA = 2818;
	public static final int PERMISSION_REQUEST_ACCESS_SDCARD = 2819;
	
	public static final String TIMER_CLOSE1 = "timer_close1";
	public static final String TIMER_CLOSE2 = "timer_close2";
	public static final String KEY_ADULT_MODE = "adult_mode";
	public static final String KEY_FORCE_MODE = "pref_force_mode";
	public static final String KEY_WATCH_DELAY = "watch_delay";
	public static final String KEY_KID_PROTECTED = "pref_kid_protected";
	public static final String KEY_PROTECT_ALPHA = "protect_alpha";
	public static final String KEY_HELP_MANUAL = "help_manual";
	public static final String KEY_DEVICE_CHECK = "pref_check_new";
	public static final String KEY_UNLOCK_PASSWORD = "unlock_pass_closeword";
	public static final String KEY_SMART_PROTECTED = "smart_protected";
	public static final String DEFAULT_UNLOCK_PASSWORD = "201510";
	
	
	
	
	public static final String ACTION_SHUTDOWN = "cn.daltetor.action.shutdown";
	public static final String ACTION_SETTING_CHANGE = "cn.daltetor.action.setting.change";
	public static final String ACTION_TIMEOUT = "cn.daltetor.action.timeout";
	/**
	 * Delays passed to TimerManager: INTERVAL1 runs from the first too-close frame to
	 * COMMAND_CLOSE_SOUND, and INTERVAL2 runs from that command to COMMAND_CLOSE_ALERT.
	 */
	public static final int TIMER_INTERVAL1 = 12;
	public static final int TIMER_INTERVAL2 = 10;
	
	public static final int DIALOG_SET_FORCE_MODE = 8192; 
	public static final int DIALOG_UNLOCK_FORCE = 8193;
	public static final int DIALOG_EYE_PROTECT = 8194;
	
	/**
	 * Built-in codes travel as msg.what; handleMessage passes every code other than the two
	 * protocol commands to handldeBuildinCommnd.
	 */
	public static final int COMMAND_CLOSE_SOUND = 241;
	public static final int COMMAND_CLOSE_ALERT = 242;
	
	/**
	 * Values held in mState; setState enters Idle only from CloseSound or CloseAlert, so Break and
	 * NoDevice are left through resetIdle.
	 */
	public static final int mStateIdle = 0;
	public static final int mStateCloseSound = 1;
	public static final int mStateCloseAlert = 2;
	public static final int mStateBreak = 3;
	public static final int mStateNoDevice = 4;
	
	public FloatVideoWindow mAlertWin;
	public EyeFloatWindow mEyeFloatWin;
	public FloatLockWindow mLockScreenWin;
	
	boolean mKID_PROTECTED = true;//currrent state
	boolean mADULT_MODE = false;//currrent state
	boolean mFORCE_MODE = false; //currrent state
	boolean mKID_BREAK = true; //currrent state
	int mState;//state for flow
	int mCurrentVolume;
	Date mStateDate;//state for flow
	/**
	 * Last IO frame seen while not expired, kept so that leaving adult mode can replay it.
	 */
	int mIOData = 0;
	int mWATCH_DELAY = 0;
	
	/**
	 * Set once in initConfig; while true, IO and settings frames are ignored.
	 */
	boolean mExpired = false;
	
	/**
	 * Wall-clock millis of the last return to idle; only handleCommandIO_Old measures against it.
	 */
	long mTimeIdle;
	long mTimeClose1;
	long mTimeClose2;
	
	private NotificationManager mNotificationManager;
	AlarmManager mAlarmManager;
	/**
	 * Counter for PendingIntent request codes; it starts at 1, so the first alarm uses code 2.
	 */
	int mAlarmSource;
	/**
	 * Request code of the pending shutdown alarm, or -1 when none; cancelShutdown needs it to
	 * rebuild a matching PendingIntent.
	 */
	int mShutdownSource;
	
	boolean mStarting = false;
	/**
	 * Set by startRecv; sendBuildCommand posts through it, so no timer may fire before startRecv
	 * has run.
	 */
	Handler mHandler;
	
	BroadcastReceiver mBroadcastReceiver=null;

	public SerialProtocol mSerialProtocol;
	public SerialDevice mSerialDevice;
	public String tmpKidBreak = "";
	/**
	 * Last settings frame, stored as a byte so the next frame can be compared against it.
	 */
	public int mCloudSetting;
	
	
	
	/**
	 * The context must be the GreenTVApplication. Windows, system services and serial objects are
	 * built first because initConfig uses all of them, and the receiver is registered last.
	 */
	public GreenTVModel(Context context ){
		mApp = (GreenTVApplication)context;
		mEyeFloatWin = new EyeFloatWindow(mApp);
		mAlertWin = new FloatVideoWindow(mApp);
		mLockScreenWin = new FloatLockWindow(mApp);
		
		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		mAlarmSource = 1;
		
		MediaTools.initSoundPool(mApp, new int []{R.raw.alert1_too_close,R.raw.alert2_shutdown,R.raw.alert3_break});
				
		mSerialProtocol = new SerialProtocol();
		mSerialProtocol.setHandleIf(this);
		mSerialDevice = new SerialDevice(context);
        mSerialDevice.setRecvListener(this);        
        
        mCloudSetting = 0;
        
        initConfig();
        initBroadcastReceiver();
	}

	/**
	 * Forces idle from any state, unlike setState(mStateIdle): it restarts the idle clock, cancels
	 * both close timers, stops sound, hides both windows and clears the kid break flag.
	 */
	public void resetIdle() {
		mTimeIdle = System.currentTimeMillis();
		TimerManager.sharedInstance().cancel(TIMER_CLOSE1);
		TimerManager.sharedInstance().cancel(TIMER_CLOSE2);
		MediaTools.stopSound(mApp);
		mAlertWin.hideWindow();
		mLockScreenWin.hideWindow();
		mKID_BREAK = false;
		mState = mStateIdle;
	}

	/**
	 * A request for idle always restarts the idle clock and cancels both timers, even when the
	 * state is unchanged; the switch runs only on an actual change.
	 */
	public synchronized void setState(int state) {
		if(state==mStateIdle) {
			mTimeIdle = System.currentTimeMillis();
			TimerManager.sharedInstance().cancel(TIMER_CLOSE1);
			TimerManager.sharedInstance().cancel(TIMER_CLOSE2);
		}
		
		if(mState!=state) {
			Log.d("TVK", "setState "+state+",old ="+mState);
			switch(state) {
				case mStateIdle:
					// From NoDevice or Break the state stays as it is; checkComDevice or
					// setKidBreak clear those states through resetIdle.
					if(mState!=mStateNoDevice && mState!=mStateBreak)
						resetIdle();
					break;
				case mStateCloseSound:
					// A break overrides the too-close flow: the request only refreshes the idle
					// clock, and the state stays Break.
					if(mState==mStateBreak) {
						mTimeIdle = System.currentTimeMillis();
						break;
					}
					
					mState = state;
					mTimeClose1 = System.currentTimeMillis();
					
					mAlertWin.hideWindow();
					mLockScreenWin.hideWindow();
					
					// Adult mode still enters CloseSound but plays nothing.
					if(!mADULT_MODE){
						MediaTools.playSoundLoop(mApp, 0);
					}
					
					break;
				case mStateCloseAlert:
					if(mState==mStateBreak) {
						mTimeIdle  = System.currentTimeMillis();
						break;
					}
					mState = state;
					mTimeClose2 = System.currentTimeMillis();
					// In adult mode the state is set, but no window or sound is shown.
					if(!mADULT_MODE){
						mAlertWin.showAlert(2);
						mLockScreenWin.hideWindow();
						MediaTools.playSound(mApp, 1,2);
					}
					break;
				case mStateBreak:
					mState = state;
					mKID_BREAK = true;
					Log.d("TVK", "show break");

					mAlertWin.showAlert(1);
					mLockScreenWin.hideWindow();
					MediaTools.playSound(mApp, 2,2);
					
					break;
				case mStateNoDevice:
					mState = state;
					mTimeIdle = System.currentTimeMillis();
					// The lock screen appears only when force mode is stored as on; an unset key
					// counts as on here.
					boolean isForce = CommUtils.getBooleanConfig(mApp, GreenTVModel.KEY_FORCE_MODE, true);
					if(isForce){
						showNoDevice();
					}
					break;
			}
		}
	}
	
	/**
	 * Shows the no-device screen without changing mState.
	 */
	public void setStateNoDevice(){
		showNoDevice();
	}
	
	void initConfig() {
		// read shared prefences
		mCurrentVolume = MediaTools.getMusicVolume(mApp);

		// mState still holds its default of idle, so this only restarts the idle clock and cancels
		// the timers.
		setState(mStateIdle);
		boolean enable = CommUtils.getBooleanConfig(mApp,KEY_FORCE_MODE,mFORCE_MODE);
		setForceMode(enable);
		enable =CommUtils.getBooleanConfig(mApp,KEY_KID_PROTECTED,mKID_PROTECTED);
		boolean isSmart =CommUtils.getBooleanConfig(mApp,KEY_SMART_PROTECTED, true);
		setEyeProtect(enable, isSmart);
		boolean adult = CommUtils.getBooleanConfig(mApp,KEY_ADULT_MODE,false);
		setAdultMode(adult);
		mKID_BREAK = false;
		
		mExpired = DatetimeUtils.checkAppExpire() != 0;
		
		
		mSerialDevice.openDevice(mApp);
	}
	
	/**
	 * Stores and broadcasts the flag, then rescans: with force on and no device found, the state
	 * becomes NoDevice; otherwise a NoDevice state is cleared.
	 */
	public void setForceMode(boolean enable) {
		sendSettingChangeNotify(KEY_FORCE_MODE, enable);
		mFORCE_MODE = enable;
		checkComDevice(enable);
	}

	private void setAdultMode(boolean adult) {
		sendSettingChangeNotify(KEY_ADULT_MODE, adult);
		mADULT_MODE = adult;
		// Turning adult mode on drops any running alert, sound or lock; turning it off leaves the
		// state as it is.
		if(adult)
			resetIdle();
	}

	/**
	 * Returns true only when force is on and scanDevice finds nothing, after moving to NoDevice.
	 */
	boolean checkComDevice(boolean force) {
		boolean ret = false;
		Log.d("TVK", "checkDevice force "+force+",state "+mState);
		mFORCE_MODE = force;
        if(force && !mSerialDevice.scanDevice(mApp,false)) {
        	setState(mStateNoDevice);
        	ret = true;
        }
        else {
        	if(mState==mStateNoDevice)
        		resetIdle();
        }
        return ret;
	}

	/**
	 * Returns true when storage read access is already granted or the API level is below 23.
	 * Otherwise it requests read and write storage and returns false; the answer arrives in the
	 * activity with code PERMISSION_REQUEST_ACCESS_SDCARD.
	 */
	public boolean requestPermission(Activity activity) {
		boolean ret = false;
		if(Build.VERSION.SDK_INT>=23) {
			if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			
			activity.requestPermissions(new String[]
										{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
										PERMISSION_REQUEST_ACCESS_SDCARD);
			ret = false;
			}
			else 
				ret = true;
		}
		else
			ret = true;
		return ret;
	}
	
	public static GreenTVModel getInstance() {
		return mApp.mTvModel;
	}
    	
	public void start(Activity main) {
		this.requestPermission(main);
	}
	

	
	public void setAlert(boolean show) {
		if(show) {
			mAlertWin.showImage(0);
		}
		else {
			mAlertWin.hideWindow();
		}
	}
	
	public void setMaskAlpha(int alpha) {
		Log.d("TVK", "set alpha "+alpha);
		mEyeFloatWin.setAlpha(alpha);
	}
	
	/**
	 * Only a change from mKID_PROTECTED writes the preference and broadcasts. Smart mode sets the
	 * overlay alpha before the window is applied; disabling frees the overlay.
	 */
	public void setEyeProtect(boolean enable,boolean issmart) {
		//setting changed notify
		if(enable!=mKID_PROTECTED){
			CommUtils.setBooleanConfig(mApp, KEY_KID_PROTECTED, enable);
			sendSettingChangeNotify(KEY_KID_PROTECTED, enable);
		}
		mKID_PROTECTED = enable;
		if(enable) {

			if(issmart){
				mEyeFloatWin.setSmartAlpha();
			}

			mEyeFloatWin.applyWindow();
		}
		else 
			mEyeFloatWin.freeWindow();
	}
	
	/**
	 * The preference is written only when it differs from the stored value, where a missing key
	 * reads as false. ACTION_SETTING_CHANGE is broadcast every time, with the key and flag as
	 * extras.
	 */
	public void sendSettingChangeNotify(String key, boolean enable) {
		Intent intent = new Intent(ACTION_SETTING_CHANGE);
		intent.putExtra("key", key);
		intent.putExtra("enable", enable);
		
		boolean oldState = CommUtils.getBooleanConfig(mApp, key, false);
		if(enable!=oldState)
			CommUtils.setBooleanConfig(mApp, key, enable);
		
		mApp.sendBroadcast(intent);
	}
	
	/**
	 * CLOSE_SOUND starts the second timer, whose task posts CLOSE_ALERT back through the handler.
	 * The alert therefore follows the sound after TIMER_INTERVAL2 unless a return to idle cancels
	 * the timer first.
	 */
	public void handldeBuildinCommnd(int cmd) {
		switch(cmd) {
			case COMMAND_CLOSE_SOUND:
				Log.d("TVK", "close sound2");
				setState(mStateCloseSound);
				TimerManager.sharedInstance().start(TIMER_CLOSE2, new TimerTask() {
					@Override public void run() {
						sendBuildCommand(COMMAND_CLOSE_ALERT, 0);
					}
				}, TIMER_INTERVAL2);
				break;
			case COMMAND_CLOSE_ALERT:
				Log.d("TVK", "close alert2");
				setState(mStateCloseAlert);
				break;
		}
	}
	
	/**
	 * Returns the result of sendMessage; arg1 carries data, but the built-in commands never read
	 * it.
	 */
	public boolean sendBuildCommand(int cmd,int data) {
		Log.d("TKV","send commd "+cmd);
		Message msg = mHandler.obtainMessage();
		msg.what = cmd;
		msg.arg1 = data;
		return mHandler.sendMessage(msg);
	}
	
	/**
	 * Ignored once expired. Adult mode, or a frame without IO1, returns to idle, which cancels
	 * both timers. A frame with IO1 starts TIMER_CLOSE1 only when neither close timer is running,
	 * so a steady stream of too-close frames does not restart the countdown. The first frame
	 * starts the chain, and later frames only log until a frame without IO1 arrives.
	 */
	public void handleCommandIO(int data) {

		Log.d("TVK", "handleCommandIO data="+data);
		
		if(!mExpired){
			mIOData = data;
			
			boolean IsTooClose=(data&SerialProtocol.IO1)==SerialProtocol.IO1;
			
			if(mADULT_MODE){
				Log.d("TVK", "handleCommandIO adult_mode="+mADULT_MODE);
				setState(mStateIdle);
			}else if(IsTooClose) {
				if(!TimerManager.sharedInstance().isRunning(TIMER_CLOSE1)
				&& !TimerManager.sharedInstance().isRunning(TIMER_CLOSE2)) {
					Log.d("TVK", "IO1 start timer 1...");
					TimerManager.sharedInstance().start(TIMER_CLOSE1, new TimerTask() {
						@Override public void run() {
							sendBuildCommand(COMMAND_CLOSE_SOUND, data);
						}
					}, TIMER_INTERVAL1);
				}
				else
					Log.d("TVK", "IO1 has running...");
			}
			else {
				setState(mStateIdle);
			}
		}
	}
	
	/**
	 * Uses elapsed time since mTimeIdle instead of timers: IO1 held for 15000 ms gives CloseSound,
	 * 20000 ms or more gives CloseAlert, and under 12000 ms nothing changes.
	 */
	public void handleCommandIO_Old(int data) {

		Log.d("TVK", "handleCommandIO data="+data);
		if((data&SerialProtocol.IO1)==SerialProtocol.IO1) {
			long intval = System.currentTimeMillis() -mTimeIdle;
			Log.d("TVK", "----------have IO1 interval="+intval);
			if(intval>=20000)
				setState(mStateCloseAlert);
			else if(intval>=12000)
				setState(mStateCloseSound);
		}
		else {
			setState(mStateIdle);
		}
	}
	
	/**
	 * Applies every settings bit on each frame. Kid break changes only when IO2 differs from the
	 * previous frame, and adult mode forces it off.
	 */
	public void handleCommandSettingOld(int data) {
		boolean enIO5 = (data & SerialProtocol.IO5)==SerialProtocol.IO5;
		setForceMode(enIO5);
		
		boolean enIO4 = (data & SerialProtocol.IO4)==SerialProtocol.IO4;
		setEyeProtect(enIO4,enIO4);
		
		boolean enIO3 = (data & SerialProtocol.IO3)==SerialProtocol.IO3;
		setAdultMode(enIO3);
		
		boolean enIO2 = (data & SerialProtocol.IO2)==SerialProtocol.IO2;
		boolean oldState2 = (mCloudSetting & SerialProtocol.IO2)==SerialProtocol.IO2;
		if(enIO2!=oldState2) {
			if(enIO3)
				setKidBreak(false);
			else 
				setKidBreak(enIO2);
		}
		// The byte cast keeps only the low eight bits, so 200 is stored as -56.
		mCloudSetting = (byte)data;
	}

	public void handleCommandSetting(int data) {
		if(!mExpired){	
		
		// Both sides are cast to byte, so a repeated frame compares equal (200 as -56 against a
		// stored -56) and is skipped whole.
		if(mCloudSetting != (byte) data){
			boolean enIO4 = (data & SerialProtocol.IO4)==SerialProtocol.IO4;
			// The device can only turn eye protection on; a cleared IO4 bit never turns it off.
			if(enIO4 != mKID_PROTECTED && enIO4){
				
					setEyeProtect(enIO4,enIO4);//前者为护眼,后者为智能护眼
			
			}
			
			boolean enIO3 = (data & SerialProtocol.IO3)==SerialProtocol.IO3;
			setAdultMode(enIO3);

			
			// Replaying the last IO frame restarts the timer chain if a too-close signal was
			// already present.
			if(!enIO3){
				handleCommandIO(mIOData);
			}
			
			boolean enIO5 = (data & SerialProtocol.IO5)==SerialProtocol.IO5;
				
			// Adult mode overrides IO5 and IO2: force mode and kid break both stay off while it is
			// set.
			if(enIO3)
				setForceMode(false);
			else
				setForceMode(enIO5);
			
			
			
			boolean enIO2 = (data & SerialProtocol.IO2)==SerialProtocol.IO2;
			
			
			if(enIO3)
				setKidBreak(false);
			else {
				tmpKidBreak = "data "+data+",enIO2="+enIO2+",prevData="+mCloudSetting;
				setKidBreak(enIO2);	
			}
			
			mCloudSetting = (byte)data;	
			
		}
	}
	}
	
	/**
	 * Handles both protocol frames and built-in commands posted to the same handler; an unknown
	 * code falls through both switches and does nothing.
	 */
	public void handleMessage(Message msg) {
		int data = msg.arg1;
		switch(msg.what) {
			case SerialProtocol.CommandIO:
				handleCommandIO(data);
				break;
			case SerialProtocol.CommandSetting:
				handleCommandSetting(data);
				break;
			default:
				handldeBuildinCommnd(msg.what);
				break;
		}
	}
	

	/**
	 * Starting a break shows the break alert. Ending it cancels any scheduled shutdown through
	 * setWatchDelay(0) and resets to idle if the state was Break.
	 */
	private void setKidBreak(boolean enable){
		mKID_BREAK = enable;
		if(enable){
			if(mState != mStateBreak){
				setState(mStateBreak);
			}
		}else{
			setWatchDelay(0);
			if(mState == mStateBreak){
				resetIdle();
			}
		}
	}
	
	/**
	 * Rebuilds a PendingIntent with the same action and request code as the scheduled one, since
	 * AlarmManager.cancel matches on those. It always returns -1 and leaves mShutdownSource at -1.
	 */
	public int cancelShutdown() {
		if(mShutdownSource>=0) {
			Intent intent = new Intent();
			intent.setAction(ACTION_SHUTDOWN);
			PendingIntent pendingent = PendingIntent.getBroadcast(mApp,
					mShutdownSource, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mAlarmManager.cancel(pendingent);
			mShutdownSource = -1;
		}
		return -1;
	}
	
	/**
	 * Replaces any pending shutdown. For example, 30 minutes schedules ACTION_SHUTDOWN 1800
	 * seconds ahead and returns its request code; zero or a negative value returns -1 and
	 * schedules nothing.
	 */
	public int setWatchDelay(int minutes) {
		cancelShutdown();
		if(minutes>0)
			mShutdownSource = doDelayAction(ACTION_SHUTDOWN,minutes*60);
		return mShutdownSource;
	}
	
	/**
	 * Each call takes the next request code (with mAlarmSource at 1 the call uses 2, then 3), so
	 * FLAG_UPDATE_CURRENT does not overwrite an earlier alarm. ELAPSED_REALTIME_WAKEUP counts from
	 * boot, ignores wall-clock changes and wakes the device when due.
	 */
	public int doDelayAction(String action,long seconds){
		Intent intent = new Intent();
		intent.setAction(action);
		int source = mAlarmSource;
		source ++;
		PendingIntent pendingent = PendingIntent.getBroadcast(mApp,
				source, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime()+seconds*1000, pendingent);
				mAlarmSource++;
		return source;
	}
	
	private Notification notification;
	/**
	 * The notification clears itself when tapped and opens nothing when pending is null; reusing a
	 * notifyId replaces the earlier notification.
	 */
	public void sendNotification(int notifyId,CharSequence tickerText,
			CharSequence contentText, PendingIntent pending) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mApp)
			.setSmallIcon(R.mipmap.ic_launcher)
			.setAutoCancel(true)
			.setContentTitle(tickerText)
			.setContentText(contentText);
		
		if(pending!=null) 
			builder.setContentIntent(pending);
		
		
		mNotificationManager.notify(notifyId, builder.build());
	}
	
	/**
	 * Registers only once. From API 33 the receiver is registered as not exported, so other apps
	 * cannot send broadcasts to it.
	 */
	public void initBroadcastReceiver() {
		if(mBroadcastReceiver==null) {
			IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(ACTION_TIMEOUT);
	        intentFilter.addAction(ACTION_SHUTDOWN);
	        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	        intentFilter.addAction("com.solmetra.android.USB_PERMISSION");
	        mBroadcastReceiver = new BroadcastReceiver(){
	        	@Override
	        	public void onReceive(Context context, Intent intent)  {
					handleBroadcast(context,intent);
				}
			};
			if(Build.VERSION.SDK_INT>=33)
				mApp.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				mApp.registerReceiver(mBroadcastReceiver, intentFilter);
		}
	}
	
	/**
	 * Nulling the field lets initBroadcastReceiver register again.
	 */
	public void clearBroadcastReceiver() {
		if(mBroadcastReceiver!=null) {
			mApp.unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}
	
	/**
	 * Clears the too-close flow and brings FrontActivity forward before showing the lock window;
	 * mState is not changed.
	 */
	public void showNoDevice() {

		mTimeIdle = System.currentTimeMillis();
		TimerManager.sharedInstance().cancel(TIMER_CLOSE1);
		TimerManager.sharedInstance().cancel(TIMER_CLOSE2);
		
		mAlertWin.hideWindow();
		MediaTools.stopSound(mApp);
		
		Log.d("TVK", "show no device");
		FrontActivity.start(mApp,"");
		mLockScreenWin.showAlert();
	}
	
	/**
	 * Returns true for the shutdown, USB and timeout actions it consumes.
	 */
	public boolean handleBroadcast(Context context, Intent intent){
		String action= intent.getAction();
		Log.d("TVK", "recv action "+action);
		boolean ret = false;
		if(action.equals(Intent.ACTION_TIME_TICK)) {
			if(!mSerialDevice.hasCurDriver()) {
				GreenTVService.actionStart(mApp);
			}
		}
		
		// Shutdown is skipped in adult mode, but the broadcast still counts as handled.
		if(action.equals(ACTION_SHUTDOWN)) {
			if(!mADULT_MODE)
				SystemUtils.shutdownSystem(context);
			ret = true;
		}
		else if(action.equals("com.solmetra.android.USB_PERMISSION")) {
			GreenTVService.actionStart(mApp);
			ret = true;
		}
		else if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
			resetIdle();
			// An unset force-mode key defaults to false here, unlike in setState.
			boolean force = CommUtils.getBooleanConfig(mApp, GreenTVModel.KEY_FORCE_MODE, false);
			checkComDevice(force);
			GreenTVService.actionStart(mApp);
			ret = true;
		}
		else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
			resetIdle();
			boolean force = CommUtils.getBooleanConfig(mApp, GreenTVModel.KEY_FORCE_MODE, false);
			checkComDevice(force);
			mSerialDevice.closeDevice();
			ret = true;
		}
		else if(action.equals(GreenTVModel.ACTION_TIMEOUT)){
			return true;
		}
		
		return ret;
	}
	
	
    /**
     * Wires one handler into both the parser and sendBuildCommand, so protocol frames and timer
     * commands all reach handleMessage. Returns the result of openDevice.
     */
    public boolean startRecv(Handler handler) {
    	boolean ret = mSerialDevice.openDevice(mApp);
		mSerialProtocol.setHandler(handler);
		mHandler = handler;
    	return ret;
    }

    /**
     * Returns false, and shows the no-device screen, only when prepareDevcice gives a negative
     * result and toast is true.
     */
    public boolean findDevice(boolean toast) {
    	boolean ret1 = true;
		int hasDevice = mSerialDevice.prepareDevcice(mApp);
		if(hasDevice<0 && toast){
			setStateNoDevice();
			ret1 = false;
		}
		return ret1;
    }
	
    @Override 
	public int onRecvData(PL2303Driver serialPort, Byte dataByte) {
		return mSerialProtocol.parse(dataByte);
	}
	
	@Override
	public void handleCommand(byte []data,int len) {
		
	}
	
}
