/*
 * Builds UsbDevice objects for tests and shadows UsbDeviceConnection, so that claims, closes and
 * transfers change the fields of the Printer that plug registered under the device's name.
 */
package ai.posx.capacitor.usbprinter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a USB printer, which can't be had here. It is a UsbDevice with one printer-class
 * interface, with or without a bulk OUT endpoint; plugging it in and pulling it out act on
 * UsbManager and send the system's attach and detach broadcasts. Its connection (the shadow
 * {@link Connection}) keeps every byte written to it. The shadow {@link Device} gives the device id
 * that Android derives from the name /dev/bus/usb/BBB/DDD, where Robolectric gives 0.
 */
public class Printer {

    private static final Map<String, Printer> plugged = new HashMap<>();

    public final UsbDevice device;
    /** Every byte that reached the bulk OUT endpoint. */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** Whether a connection holds the interface; another claim of it fails, as the kernel refuses it. */
    public boolean claimed;
    /** How many more bytes the printer takes before its buffer is full; a transfer sends no more. */
    public int room = Integer.MAX_VALUE;
    public boolean closed;

    public Printer(String name, int vendorId, int productId, String manufacturer, String product, String serial, boolean bulkOut) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(bulkOut ? new Parcelable[] {in, out} : new Parcelable[] {in});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[] {printer});
        // As from Android 10, the serial is refused while the app lacks permission for the device.
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.0",
            new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    if (!usbManager().hasPermission(device)) throw new SecurityException("No permission for " + name);
                    return serial;
                }
            });
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    public void plug() {
        plugged.put(device.getDeviceName(), this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    public void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Implements(UsbDevice.class)
    public static class Device {
        @Implementation
        protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject
        private UsbDeviceConnection real;

        private Printer printer() {
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            return plugged.get(device.getDeviceName());
        }

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            Printer printer = printer();
            if (printer.claimed) return false;
            printer.claimed = true;
            printer.closed = false;
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            printer().claimed = false;
            return true;
        }

        @Implementation
        protected void close() {
            printer().closed = true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            Printer printer = printer();
            int taken = Math.min(length, printer.room);
            printer.room -= taken;
            printer.printed.write(buffer, 0, taken);
            return taken;
        }
    }
}
