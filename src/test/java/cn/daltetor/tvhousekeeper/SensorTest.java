/*
 * Robolectric tests of the USB sensor path. Booting starts GreenTVService, which opens the sensor
 * when permission is held, writes a first byte to it, passes received bytes through SerialProtocol
 * to the model, and stops when the device goes away. One test drives SerialProtocol alone to check
 * its return codes for noise, a bad checksum, a refused third byte and a valid packet. Each test
 * then closes the serial device and waits for the receive thread to end.
 */
package cn.daltetor.tvhousekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.daltetor.comm.DatetimeUtils;
import cn.daltetor.comm.TimerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    Application app;
    GreenTVModel model;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        model = GreenTVModel.getInstance();
        // The flag is static, so it is set to the same value before each boot broadcast.
        BootReceiver.isBooting = false;
    }

    @After
    public void tearDown() {
        model.mSerialDevice.closeDevice();
        // Waiting until the driver is gone keeps one test's receive thread from running on into
        // the next.
        TvDevice.await("the receive thread to end", () -> TvDevice.driver() == null);
    }

    GreenTVService boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return TvDevice.runStartedServices();
    }

    boolean logged(String message) {
        // Only log lines under the tag "TVK" whose message matches exactly count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TVK")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    @Test
    public void bootStartsTheServiceWhichOpensTheSensorAndSyncsItsState() throws Exception {
        TvDevice.attachSensor(true);
        GreenTVService service = boot();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(model.mSerialDevice.syncState());
        // The first byte the app writes to the sensor connection is expected to be 0xA5.
        assertEquals(0xA5, shadowOf(TvDevice.connection()).getOutgoingDataStream().read());
    }

    @Test
    public void withoutPermissionTheServiceStopsAndTheGrantStartsItAgain() {
        UsbDevice sensor = TvDevice.attachSensor(false);
        // Without permission the service stops itself and the device is not synced. Granting
        // permission and broadcasting the permission action to the app starts the service again,
        // which then syncs.
        assertTrue(shadowOf(boot()).isStoppedBySelf());
        assertFalse(model.mSerialDevice.syncState());

        TvDevice.usb().addOrUpdateUsbDevice(sensor, true);
        app.sendBroadcast(new Intent("com.solmetra.android.USB_PERMISSION").setPackage(app.getPackageName()));
        assertFalse(shadowOf(TvDevice.runStartedServices()).isStoppedBySelf());
        assertTrue(model.mSerialDevice.syncState());
    }

    @Test
    public void packetsReachTheModelWhereTheExpiryCheckStopsIoAndSettings() {
        TvDevice.attachSensor(true);
        boot();
        // Noise, a packet with a bad checksum, a setting packet (adult mode), then too close.
        TvDevice.send(0x00, 0x55, 0xBF, 0x01, 0x01, 0x11, 0x00, 0xBF, 0x02, 0x01, 0x04, 0xC6,
                0xBF, 0x01, 0x01, 0x10, 0xD1);
        // The bad-checksum packet would log 17 (0x11) and the good one 16 (0x10), so only 16 may
        // appear.
        TvDevice.await("the IO packet", () -> logged("handleCommandIO data=16"));
        assertFalse(logged("handleCommandIO data=17"));

        // With the app past its expiry, the packets are read and logged but change nothing: adult
        // mode stays off, the cloud setting and IO data stay 0, and TIMER_CLOSE1 does not run.
        assertEquals(DatetimeUtils.DAY_IS_EXPIRE, DatetimeUtils.checkAppExpire());
        assertFalse(model.mADULT_MODE);
        assertEquals(0, model.mCloudSetting);
        assertEquals(0, model.mIOData);
        assertFalse(TimerManager.sharedInstance().isRunning(GreenTVModel.TIMER_CLOSE1));
    }

    @Test
    public void detachEndsTheReceiveThreadWhichStopsTheServiceAndClosesTheDriver() {
        UsbDevice sensor = TvDevice.attachSensor(true);
        boot();
        assertNotNull(TvDevice.driver());

        TvDevice.usb().removeUsbDevice(sensor);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).setPackage(app.getPackageName()));
        // Removing the device ends the receive thread. That closes the driver and asks the service
        // to stop with ACTION_STOP.
        TvDevice.await("the driver to close", () -> TvDevice.driver() == null);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(GreenTVService.ACTION_STOP, stop.getAction());
        assertFalse(model.mSerialDevice.syncState());
    }

    @Test
    public void protocolChecksHeaderLengthChecksumAndKeepsTheSignOfTheData() {
        final List<Message> received = new ArrayList<>();
        SerialProtocol protocol = new SerialProtocol();
        protocol.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });
        // parse returns -1 for a byte that cannot start a packet, and 0 while a packet is being
        // collected or completes.
        assertEquals(-1, protocol.parse((byte) 0x55));
        int[] badChecksum = {0xBF, 0x01, 0x01, 0x10};
        for (int b : badChecksum) assertEquals(0, protocol.parse((byte) b));
        // The last byte differs from the 0xD1 that ends the same packet in the previous test, so
        // parse returns -4 and sends nothing.
        assertEquals(-4, protocol.parse((byte) 0xD2));

        int[] signed = {0xBF, 0x02, 0x02, 0x80, 0x01, 0x44};
        for (int b : signed) assertEquals(0, protocol.parse((byte) b));

        int[] tooLong = {0xBF, 0x01};
        for (int b : tooLong) assertEquals(0, protocol.parse((byte) b));
        // After 0xBF and 0x01 are accepted, a third byte of 21 is refused at once with -3.
        assertEquals(-3, protocol.parse((byte) 21));
        TvDevice.idle();
        assertEquals(1, received.size());
        assertEquals(2, received.get(0).what);
        // Only the valid packet reaches the handler. Its what is 2, and its data byte 0x80 arrives
        // as -128, read as a signed byte.
        assertEquals(-128, received.get(0).arg1);
    }
}
