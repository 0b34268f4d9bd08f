/*
 * Parses bytes that arrive one at a time into packets and dispatches each valid packet to an
 * optional callback and as a Message to a Handler. A packet is header 0xbf, a command byte, a
 * length byte of at most 20, that many data bytes and a checksum. mRecvPos and mDataLen carry the
 * parse position between calls.
 */
package cn.daltetor.tvhousekeeper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.daltetor.comm.CommUtils;

public class SerialProtocol {
	public static final int CommandSetting = 2;
	public static final int RecvBufLen=64;
	public static final int PacketHeader = 0xbf;
	public static final int CommandReadState = 0xa5;
	public static final int CommandIO = 1;
	public static final int IO1 = 0x10;
	public static final int IO2 = 0x08;
	public static final int IO3 = 0x04;
	public static final int IO4 = 0x02;
	public static final int IO5 = 0x01;

	int mRecvPos=0;
	int mDataLen=0;
	Handler mHandler=null;
	byte [] mRecvLine = new byte[RecvBufLen];

	protected HandleInterface mHandleIf;

	public interface HandleInterface{
		public void handleCommand(byte [] datas,int len);
	}

	public void setHandleIf(HandleInterface hif){
		mHandleIf = hif;
	}

	public void setHandler(Handler handler){
		mHandler = handler;
	}

	public void reset(){
		mRecvPos=0;
		mDataLen=0;
	}

	/**
	 * Tests bit channelIndex: channel 0 is mask 0x01 (IO5) and channel 4 is 0x10 (IO1).
	 */
	public static boolean isChannelOpen(byte ioValue,int channelIndex){
		return ((1<<channelIndex)&ioValue)!=0;
	}
	public  void parseTest(byte[] pack){

		for (int i = 0; i < pack.length; i++) {
			parse(pack[i]);
		}

		byte ioValue = pack[3];
		for (int i = 0; i < 5; i++) {
			String s = "IO "+Integer.toHexString(ioValue)+",channel "+i+",isOpen="+isChannelOpen(ioValue,i);
			Log.d("TVK",s);
		}
	}

	public void test(){
	}

	/**
	 * Returns 0 while a packet is in progress or accepted, -1 for a stray byte before a header, -3
	 * for a length over 20 and -4 for a bad checksum. The -3 and -4 cases restart the search for a
	 * header.
	 */
	int parse(byte data){
		if (mRecvPos>=RecvBufLen){
			mDataLen=0;
			mRecvPos=0;
			return 0;
		}

		if (mRecvPos==0){
			if (getUnsignedByte(data)!= PacketHeader)
				return -1;
			mDataLen=0;
			mRecvLine[mRecvPos++]=data;
			return 0;
		} else if(mRecvPos==1){
			mRecvLine[mRecvPos++]=data;
		} else if(mRecvPos==2){
			if (getUnsignedByte(data)>20) {
				reset();
				return -3;
			}
			mDataLen = data;
			mRecvLine[mRecvPos++]=data;
			return 0;
		} else if(mRecvPos==mDataLen+3){ // last byte is the checksum
			int ret=0;

			// The checksum is the low 8 bits of the sum from the header to the last data byte. For
			// bf 01 01 10 the sum is 191+1+1+16=209, so the checksum is 0xd1.
			byte cs = getChecksum(mDataLen+3);
			if (cs!=data){
				ret=-4;
			} else{
				mRecvLine[mRecvPos++]=data;
				handleCommand();
			}

			mDataLen=0;
			mRecvPos=0;
			return ret;
		} else {
			mRecvLine[mRecvPos++]=data;
		}
		return 0;
	}

	public int handleCommand(){
		if (mHandleIf!=null)
			mHandleIf.handleCommand(mRecvLine,mDataLen+4);
		if (mHandler==null)
			return -1;

		Message msg = mHandler.obtainMessage();
		// what is the command byte and arg1 is the byte after the length, the first data byte;
		// both are sign-extended.
		msg.what = mRecvLine[1];
		msg.arg1 = mRecvLine[3];
		CommUtils.showPacket("TVK",mRecvLine,mDataLen+4);

		mHandler.sendMessage(msg);
		return msg.what;
	}

	public byte getChecksum(int len){
		int result=0;
		for (int i = 0; i < len; i++) {
			result+=mRecvLine[i];
		}
		return (byte)(result&0xff);
	}

	public int getUnsignedByte (byte data){
		return data&0xFF;
	}
}
