/*
 * Acts as the hardware and system side for tests. It plugs a fake serial adapter into the shadow
 * UsbManager and steps the paused main looper. It also reaches by reflection through the model's
 * serial device to the driver's open connection, so tests can inject incoming bytes. attachSensor
 * must come before the app opens the device. connection() and send() work only after the driver's
 * open(), which is where mConnection is set.
 */
package cn.daltetor.tvhousekeeper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/** The device's part in tests: the PL2303 sensor on the USB bus, service starts, the main looper. */
final class TvDevice {
    /**
     * Holds the device from the most recent attachSensor call so tests can refer to it later.
     */
    static UsbDevice sensor;

    static ShadowUsbManager usb() {
        return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    static UsbDevice attachSensor(boolean permitted) {
        UsbInterface serial = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        // The driver keeps only bulk endpoints. Direction comes from the top bit of the address,
        // so 0x83 becomes the input and 0x02 the output, and the interrupt endpoint is ignored.
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        sensor = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0, "Prolific",
                "PL2303", "3.00", new UsbConfiguration[] {configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // permitted sets what hasPermission answers. With false, the driver's checkPermission asks
        // for permission instead and returns false.
        usb().addOrUpdateUsbDevice(sensor, permitted);
        return sensor;
    }

    static Object driver() {
        return ReflectionHelpers.getField(GreenTVModel.getInstance().mSerialDevice, "curDriver");
    }

    static UsbDeviceConnection connection() {
        return ReflectionHelpers.getField(driver(), "mConnection");
    }

    static void send(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, so callers can write 0xAA rather than (byte)
            // 0xAA, which becomes -86.
            data[i] = (byte) bytes[i];
        }
        shadowOf(connection()).writeIncomingData(data);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    static void await(String what, BooleanSupplier condition) {
        // 500 rounds with a 10 ms sleep each give about five seconds. The real sleep lets the
        // driver's reader thread queue injected bytes between idles.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** A tap on the launcher icon, then the service starts the app asks for. */
    static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        runStartedServices();
        return main;
    }

    /** Runs each GreenTVService start the app asked for; returns the last service. */
    static GreenTVService runStartedServices() {
        // Idling first runs posted work that may still call startService, so those starts are
        // queued before the loop drains them.
        idle();
        GreenTVService service = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each queued intent gets a fresh service that is created and given startId 1. None is
            // destroyed, and null is returned when nothing was queued.
            service = Robolectric.buildService(GreenTVService.class, intent).create().startCommand(0, 1).get();
        }
        return service;
    }
}
