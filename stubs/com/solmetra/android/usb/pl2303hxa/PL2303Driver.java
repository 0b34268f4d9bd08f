/*
 * Stand-in (stubs/) for the PL2303HXA USB serial driver library, which no registry serves.
 * Written from its callers (SerialDevice, GreenTVModel) over Android's USB host API: it finds
 * PL2303 adapters (067B:2303), asks for permission, sets the line coding, sends bytes on the bulk
 * OUT endpoint and takes bytes from the bulk IN endpoint, one byte per request, on a thread of its
 * own; read() hands them out without waiting.
 */
package com.solmetra.android.usb.pl2303hxa;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PL2303Driver {
    private static final int VENDOR_ID = 0x067B;
    private static final int PRODUCT_ID = 0x2303;
    private static final String ACTION_USB_PERMISSION = "com.solmetra.android.USB_PERMISSION";

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final UsbDevice mDevice;
    private int mBaudRate = 9600;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOut;
    private UsbRequest mRequest;
    private final BlockingQueue<Byte> mReceived = new LinkedBlockingQueue<Byte>();
    private volatile boolean mOpened;
    private boolean mReadSuccess;

    public static List<UsbDevice> getAllSupportedDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devices = new ArrayList<UsbDevice>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
                devices.add(device);
            }
        }
        return devices;
    }

    public PL2303Driver(Context context, UsbDevice device) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mDevice = device;
    }

    /**
     * True when the app may use the device. Otherwise the user is asked, and the answer comes as
     * an ACTION_USB_PERMISSION broadcast.
     */
    public boolean checkPermission() {
        if (mUsbManager.hasPermission(mDevice)) {
            return true;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        mUsbManager.requestPermission(mDevice, PendingIntent.getBroadcast(mContext, 0, intent, 0));
        return false;
    }

    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
    }

    public void open() throws PL2303Exception {
        if (mDevice.getInterfaceCount() == 0) {
            throw new PL2303Exception("no interface on " + mDevice.getDeviceName());
        }
        mConnection = mUsbManager.openDevice(mDevice);
        if (mConnection == null) {
            throw new PL2303Exception("cannot open " + mDevice.getDeviceName());
        }
        mInterface = mDevice.getInterface(0);
        if (!mConnection.claimInterface(mInterface, true)) {
            mConnection.close();
            throw new PL2303Exception("cannot claim the interface of " + mDevice.getDeviceName());
        }
        UsbEndpoint in = null;
        mOut = null;
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = mInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    mOut = endpoint;
                }
            }
        }
        // SET_LINE_CODING: baud rate (little endian), 1 stop bit, no parity, 8 data bits.
        byte[] coding = {(byte) mBaudRate, (byte) (mBaudRate >> 8), (byte) (mBaudRate >> 16),
                (byte) (mBaudRate >> 24), 0, 0, 8};
        if (in == null || mOut == null
                || mConnection.controlTransfer(0x21, 0x20, 0, 0, coding, coding.length, 1000) < 0) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            throw new PL2303Exception("not a PL2303 serial port: " + mDevice.getDeviceName());
        }
        final UsbDeviceConnection connection = mConnection;
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, in);
        mRequest = request;
        mReceived.clear();
        mOpened = true;
        new Thread("PL2303 " + mDevice.getDeviceName()) {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(1);
                try {
                    while (mOpened && request.queue(buffer) && connection.requestWait() == request) {
                        mReceived.add(buffer.get(0));
                        buffer.clear();
                    }
                } catch (RuntimeException e) {
                    // The request was closed under the wait.
                }
            }
        }.start();
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Returns the next byte received, or 0 with isReadSuccess() false when none is waiting.
     */
    public byte read() {
        Byte data = mReceived.poll();
        mReadSuccess = data != null;
        return mReadSuccess ? data : 0;
    }

    public boolean isReadSuccess() {
        return mReadSuccess;
    }

    public void write(byte data) {
        if (mOpened) {
            mConnection.bulkTransfer(mOut, new byte[] {data}, 1, 1000);
        }
    }

    public void cleanRead() {
        mReceived.clear();
    }

    public void close() {
        if (mOpened) {
            mOpened = false;
            mRequest.close();
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
    }

    public int getDeviceID() {
        return mDevice.getDeviceId();
    }
}
