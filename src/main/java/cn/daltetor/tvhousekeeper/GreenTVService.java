/*
 * Runs a background service that gives the serial receive path a main-thread handler and schedules
 * a timed system shutdown. Callers use the static action helpers, which send intents whose action
 * selects a branch in onStartCommand. actionStart first checks for the serial device and that the
 * service isn't already running. An ACTION_START that fails to start receiving stops the service
 * again. A shutdown request sets an alarm whose broadcast reaches GreenTVService.GreenReceiver,
 * which shuts the system down, and bound clients get the service instance itself through
 * LocalService.
 */
package cn.daltetor.tvhousekeeper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.daltetor.comm.SystemUtils;

public class GreenTVService extends Service {
	public static final String ACTION_START = "GreenTV-ERVICE.START";
	public static final String ACTION_STOP = "GreenTV-ERVICE.STOP";

	private static final String DEBUG_TAG = "GreenTV-ERVICE";
	private IBinder binder = new LocalService();
	public static final String ACTION_EYE_PROTECTED ="GreenTV-ERVICE.EYE_PROTECTED";
	public static final String ACTION_SHUTDOWN ="GreenTV-ERVICE.SHUTDOWN";
	Handler mRecvHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so its messages arrive on the main thread; start() passes it to the model,
		// so onCreate must run before any ACTION_START is handled.
		mRecvHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				GreenTVModel.getInstance().handleMessage(msg);
			}
		};
	}

	public static void actionStart(Context context) {
		//1. check serial is connected
		Log.d("TVK","action start");
		// No service is started unless the model finds the serial device.
		if (!GreenTVModel.getInstance().findDevice(false)) {
			Log.d("TVK","check serail failure");
			return;
		}
		//2. if service is not running, start service
		if (SystemUtils.isServiceRunning(context, GreenTVService.class)) {
			Log.d("TVK","service is Running");
			return;
		}

		Intent intent = new Intent(context, GreenTVService.class);
		intent.setAction(GreenTVService.ACTION_START);
		context.startService(intent);
	}

	/**
	 * Stopping also goes through startService: onStartCommand handles ACTION_STOP by stopping the
	 * service.
	 */
	public static void actionStop(Context context) {
		Intent intent = new Intent(context, GreenTVService.class);
		intent.setAction(GreenTVService.ACTION_STOP);
		context.startService(intent);
	}

	public static void actionEyeProtectd(Context context, boolean enable) {
		Intent intent = new Intent(context, GreenTVService.class);
		intent.setAction(GreenTVService.ACTION_EYE_PROTECTED);
		intent.putExtra("enable",enable);
		context.startService(intent);
	}

	public class LocalService extends Binder {
		public GreenTVService getService() {
			return GreenTVService.this;
		}
	}

	boolean start(){
		return GreenTVModel.getInstance().startRecv(mRecvHandler);
	}

	PendingIntent mShutdownIntent=null;
	/**
	 * Keeps only one pending shutdown: any earlier alarm is cancelled, and request code 0 with
	 * FLAG_UPDATE_CURRENT reuses the same PendingIntent. The delay is in minutes, so a delay of 5
	 * fires 300000 ms from now on the elapsed-time clock, which counts through sleep but does not
	 * wake the device.
	 */
	void shutdown(long delay){
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		if (mShutdownIntent!=null)
			am.cancel(mShutdownIntent);

		Intent intent = new Intent(this,GreenReceiver.class);
		intent.setAction(ACTION_SHUTDOWN);
		mShutdownIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime()+60*1000* delay,mShutdownIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("TVK","start Service ");
		// A null intent means the system restarted the service; it stays running.
		if (intent == null)
			return START_REDELIVER_INTENT;

		String action = intent.getAction();
		Log.d("TVK","onStart Action "+action);

		if (action == null) {
			Log.i(DEBUG_TAG,
					"Starting service with no action\n Probably from a crash");
		} else {
			Log.i(DEBUG_TAG, "Received action of " + action);
			if (action.equals(ACTION_START)) {
				Log.i(DEBUG_TAG,"Received ACTION_START");
				if (!start()) {
					stopSelf();
					return START_NOT_STICKY;
				}
			} else if (action.equals(ACTION_STOP)) {
				stopSelf();
				return START_NOT_STICKY;
			} else if (action.equals(ACTION_EYE_PROTECTED)){
				intent.getBooleanExtra("enable",true);
			} else if (action.equals(ACTION_SHUTDOWN)) {
				// Without a delay extra the alarm is set 1000 minutes ahead.
				long delay = intent.getLongExtra("delay",1000);
				shutdown(delay);
			}
		}
		// Sticky, so the system restarts the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public static class GreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_SHUTDOWN)) {
				SystemUtils.shutdownSystem(context);
			}else if (action.equals("com.solmetra.android.USB_PERMISSION")) {
			}

		}
	}

	public boolean openSerial() {
		return false;
	}
}
