/*
 * Wraps one PL2303 USB-serial adapter. It finds the first supported device, opens it at a baud
 * rate (57600 unless set), and runs a receive thread that passes each byte read to a listener.
 * curDriver is shared by the caller and the receive thread, and mRunFlag signals between them.
 * closeDevice only lowers the flag; the receive thread then leaves its loop, asks GreenTVService
 * to stop, and closes the driver itself.
 */
package cn.daltetor.tvhousekeeper;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import cn.daltetor.comm.CommUtils;

import com.solmetra.android.usb.pl2303hxa.PL2303Driver;
import com.solmetra.android.usb.pl2303hxa.PL2303Exception;

import java.util.List;

public class SerialDevice{
	public static final String SERIAL_DATA = "cn.daltetor.serial.data";
	public static final String SERIAL_STATE = "cn.daltetor.serial.state";

	private static final int DEFAULT_BAUDRATE = 57600;
	private static final String TEXT_CHARSET = "UTF-8";
	private PL2303Driver curDriver = null;
	Context mContext;
	int mBaudRate;
	boolean mAutoOpen;
	public Thread mRecvThread;
	volatile boolean mRunFlag;
	RecvInterface mRecvListener;

	public interface RecvInterface{
		public int onRecvData(PL2303Driver dev,Byte data);
	}

	public SerialDevice(Context context){
		mContext = context;
		mBaudRate = DEFAULT_BAUDRATE;
	}

	public void setRecvListener(RecvInterface listener){
		mRecvListener = listener;
	}

	public void setBaudRate(int rate){
		mBaudRate = rate;
	}

	/**
	 * Scans only when no driver is held. A driver that is already open counts as success, and a
	 * held but closed driver is opened again at the current baud rate.
	 */
	public boolean openDevice(Context context){
		boolean ret=false;
		Log.d("TVK","check serial");
		if (curDriver == null) {
			Log.d("TVK","cur driver is null");
			if (!scanDevice(context,true)) {
				return ret;
			}
		} else if (curDriver.isOpened()) {
			return true;
		}
		if (curDriver!=null)
			ret = open(mBaudRate);
		return ret;
	}

	/**
	 * True only when a driver is held but not open.
	 */
	public boolean hasCurDriver(){
		return (curDriver!=null)&&!curDriver.isOpened();
	}

	/**
	 * Reports why the first device can't be used, without keeping it: 0 ready, -1 no supported
	 * device, -2 the device has no interfaces, -3 no USB permission yet.
	 */
	public int prepareDevcice(Context context){
		int ret = 0;
		List<UsbDevice> devices = PL2303Driver.getAllSupportedDevices(context);
		Log.d("TVK","scan size "+devices.size());

		if(devices.size() > 0){
			UsbDevice d = devices.get(0);
			if (d.getInterfaceCount()<=0) {
				Log.e("TVK","serial inferface error ="+d.getInterfaceCount());
				return -2;
			}

			PL2303Driver dev = new PL2303Driver(context, d);
			if (!dev.checkPermission()){
				ret =-3;
			}
		}else{
			ret = -1;
		}
		return ret;
	}

	public boolean scanDevice(Context context,boolean setCur)
	{
		boolean ret=false; //not connect
		List<UsbDevice> devices = PL2303Driver.getAllSupportedDevices(context);

		if(devices.size() == 0){
			AddLog("请先插入PL2303HXA设备");
		}else{
			AddLog("当前PL2303HXA设备:");
			for(UsbDevice d : devices)
				AddLog(" " + d.getDeviceId());
			PL2303Driver dev = new PL2303Driver(context, devices.get(0));

			// Each scan builds a new driver object, so with setCur the held driver is replaced by
			// it.
			if(setCur && curDriver != dev){
				curDriver = dev;
			}
			Log.d("TVK","add serial device");
			ret=true;
		}
		return ret;
	}

	private void openPL2302Device(PL2303Driver dev){
		if (dev != null) {
			curDriver = dev;
			boolean hasPermission = curDriver.checkPermission();
			if (hasPermission){
				open(mBaudRate);
			} else
				CommUtils.showMessage(mContext, R.string.grant_serial_permission);
		}
	}

	private void AddLog(String format, Object... args) {
	}

	private boolean open(int baudRate){
		boolean ret=false;
		if(curDriver == null){
		}else{
			if (!curDriver.checkPermission()) {
				Log.d("TVK","serial no right");
				return false;
			}
			try {
				// An open port is drained and closed first, so reopening applies the new baud
				// rate.
				if (curDriver.isOpened()) {
					curDriver.cleanRead();
					curDriver.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return ret;
			}

			AddLog("打开串口,波特率%d", curDriver.getDeviceID(), baudRate);
			Log.d("TVK","open serial ,baud "+baudRate);
			try {
				curDriver.setBaudRate(baudRate);
				curDriver.open();
				// Every successful open starts a new receive thread. The run flag is raised before
				// the thread starts, so a closeDevice right after the open is not lost.
				mRunFlag=true;
				new RecvThread().start();
				ret = true;
			} catch (PL2303Exception e) {
				AddLog("打开失败");
				AddLog(e.getMessage());
				Log.d("TVK","open fail "+e.getMessage());
				e.printStackTrace();
			}
		}
		return ret;
	}

	public void close() {
		AddLog("关闭串口");
		// Locks the same driver object readData holds while reading, so the port is not closed in
		// the middle of a read.
		synchronized (curDriver) {
			mRunFlag = false;
			curDriver.cleanRead();
			curDriver.close();
		}
		curDriver = null;
		AddLog("关闭成功");
	}

	public boolean readData() {
		byte result;
		final PL2303Driver tDriver =  curDriver;
		// Reads one byte at a time and waits 50 ms after a failed read. Returns false only if that
		// wait is interrupted, and true once the run flag drops.
		while (mRunFlag){
			synchronized (tDriver) {
				result = tDriver.read();
			}
			if (tDriver.isReadSuccess()) {
				if (mRecvListener!=null)
					mRecvListener.onRecvData(tDriver,result);
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

	public void closeDevice() {
		// Only lowers the flag; the receive thread does the actual close, so the port may still be
		// open when this returns.
		if(curDriver != null) {
			Log.d("TVK","close serial isOpen="+curDriver.isOpened());
			mRunFlag=false;
		}
	}

	public boolean syncState(){
		boolean ret=false;
		// A local copy, as in readData, so a close on the receive thread cannot null it here.
		final PL2303Driver tDriver = curDriver;
		if (tDriver!=null&&tDriver.isOpened()) {
			// The reply comes back through the receive thread.
			tDriver.write((byte)SerialProtocol.CommandReadState);
			ret=true;
		}
		return ret;
	}

	private class RecvThread extends Thread{
		@Override
		public void run() {
			Log.d("TVK","start recv thread");
			while (mRunFlag){
				// After an interrupted wait in readData, it pauses 300 ms and reads again while
				// the flag is up.
				if (!readData()){
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Log.d("TVK","exit recv");
			GreenTVService.actionStop(mContext);
			close();
		}
	}
}
