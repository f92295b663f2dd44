package ai.posx.capacitor.usbprinter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds at most one open connection per Android USB device id, plus the permission receivers still
 * waiting for an answer. Both maps are concurrent so plugin calls and broadcast callbacks can use
 * them without extra locking.
 */
public class UsbPrinter {

    private static final String TAG = "UsbPrinter";
    private static final String ACTION_USB_PERMISSION = "ai.posx.capacitor.usbprinter.USB_PERMISSION";

    public static class DeviceConnection {
        public final UsbDeviceConnection connection;
        public final UsbEndpoint bulkOut;
        public final UsbInterface usbInterface;
        public final String deviceName;
        public final String serialNumber;

        DeviceConnection(UsbDeviceConnection conn, UsbEndpoint ep, UsbInterface iface, String name, String serial) {
            connection = conn;
            bulkOut = ep;
            usbInterface = iface;
            deviceName = name;
            serialNumber = serial;
        }

        /**
         * Releases the claimed interface first. The finally block still closes the connection if
         * the release throws.
         */
        void close() {
            try {
                connection.releaseInterface(usbInterface);
            } finally {
                connection.close();
            }
        }
    }

    private final UsbManager usbManager;
    private final Map<Integer, DeviceConnection> connections = new ConcurrentHashMap<>();
    private final Map<Integer, BroadcastReceiver> pendingPermissions = new ConcurrentHashMap<>();

    public UsbPrinter(Context context) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public List<UsbDevice> listDevices() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    /**
     * Returns "" rather than null so callers can put the result straight into JS objects. A
     * SecurityException from the getter, thrown when the app lacks permission for the device, also
     * yields "".
     */
    public String getSerialNumber(UsbDevice device) {
        try {
            if (device.getSerialNumber() != null) {
                return device.getSerialNumber();
            }
        } catch (SecurityException ignored) {}
        return "";
    }

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * If permission is already held, the callback runs at once on the caller's thread. Otherwise a
     * one-shot receiver is registered and the system later broadcasts ACTION_USB_PERMISSION with
     * the user's answer.
     */
    public void requestPermission(Context context, UsbDevice device, PermissionCallback callback) {
        if (usbManager.hasPermission(device)) {
            callback.onResult(true);
            return;
        }

        final int deviceId = device.getDeviceId();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Every pending receiver hears each answer, so one for another device is ignored.
                // The receiver removes and unregisters itself before calling back, so it answers
                // only once and stays registered no longer than needed.
                UsbDevice answered = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (answered != null && answered.getDeviceId() != deviceId) return;
                pendingPermissions.remove(deviceId);
                context.unregisterReceiver(this);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                callback.onResult(granted);
            }
        };

        pendingPermissions.put(deviceId, receiver);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        // From Android 12, a PendingIntent must declare its mutability. It is mutable here because
        // the system adds EXTRA_PERMISSION_GRANTED to the intent it sends back. Without that
        // extra, the result reads as false. From Android 14, a mutable one must wrap an explicit
        // intent, so it names this app's package.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // The device id is the request code, so each device gets its own PendingIntent.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
            context, deviceId, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
        usbManager.requestPermission(device, permissionIntent);
    }

    /**
     * Drops receivers whose answer never arrived, and their callbacks never run. Exceptions are
     * swallowed because a receiver may already have unregistered itself.
     */
    public void releasePermissionReceivers(Context context) {
        for (BroadcastReceiver r : pendingPermissions.values()) {
            try { context.unregisterReceiver(r); } catch (Exception ignored) {}
        }
        pendingPermissions.clear();
    }

    /** Find bulk-output endpoint and open connection. Returns true on success. */
    public boolean connect(UsbDevice device) {
        int id = device.getDeviceId();
        if (connections.containsKey(id)) return true;

        UsbInterface iface = null;
        UsbEndpoint bulkOut = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint ep = candidate.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    iface = candidate;
                    bulkOut = ep;
                    break;
                }
            }
            if (bulkOut != null) break;
        }

        if (bulkOut == null) {
            Log.e(TAG, "No bulk OUT endpoint found for device " + id);
            return false;
        }

        // Returns null when the device cannot be opened, for example without permission. Nothing
        // has been claimed yet, so there is nothing to undo.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            Log.e(TAG, "Failed to open device " + id);
            return false;
        }

        try {
            // Passing true forces a kernel driver bound to the interface to be detached. If the
            // claim fails or anything here throws, the connection is closed and never stored.
            if (!connection.claimInterface(iface, true)) throw new IllegalStateException("Interface not claimed");
            String name = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
            String serial = getSerialNumber(device);
            connections.put(id, new DeviceConnection(connection, bulkOut, iface, name, serial));
            return true;
        } catch (Exception e) {
            connection.close();
            Log.e(TAG, "Failed to claim interface for device " + id, e);
            return false;
        }
    }

    public void disconnect(int deviceId) {
        // The entry is removed before closing, so a repeated call for the same id does nothing.
        DeviceConnection conn = connections.remove(deviceId);
        if (conn != null) conn.close();
    }

    public void disconnectAll() {
        for (DeviceConnection conn : connections.values()) {
            try { conn.close(); } catch (Exception e) { Log.e(TAG, "Failed to close connection", e); }
        }
        connections.clear();
    }

    /** Write raw bytes to the device bulk-out endpoint. Returns true once every byte is sent. */
    public boolean print(int deviceId, byte[] data) {
        DeviceConnection conn = connections.get(deviceId);
        if (conn == null) return false;
        int sent = conn.connection.bulkTransfer(conn.bulkOut, data, data.length, 10000);
        if (sent != data.length) {
            Log.e(TAG, "Transfer failed for device " + deviceId + ": " + sent);
        }
        return sent == data.length;
    }

    public DeviceConnection getConnection(int deviceId) {
        return connections.get(deviceId);
    }

    public UsbDevice findDevice(int deviceId) {
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (d.getDeviceId() == deviceId) return d;
        }
        return null;
    }

    /**
     * Two hex digits make one byte, high nibble first: "1B40" gives {0x1B, 0x40}. An odd length
     * or a non-hex digit throws IllegalArgumentException, and "" gives an empty array.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("Hex string length must be even");
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(hex.charAt(i), 16), low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("Not a hex digit at " + i);
            data[i / 2] = (byte) ((high << 4) + low);
        }
        return data;
    }

}
