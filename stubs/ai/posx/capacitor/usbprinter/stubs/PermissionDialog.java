/*
 * Answers permission requests for tests from static fields, not a user.
 */
package ai.posx.capacitor.usbprinter.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system's USB permission dialog, as a shadow of UsbManager. It answers each
 * requestPermission through the given PendingIntent, granting or refusing as {@link #grants} says
 * (while it is null, the dialog stays open until {@link #answer}), and grants the permission when
 * it says yes.
 * openDevice gives null for a device without permission, as a phone refuses it.
 */
@Implements(UsbManager.class)
public class PermissionDialog extends ShadowUsbManager {

    /** The user's answer to the dialog, or null while the user has not answered. */
    public static Boolean grants = true;
    /** How many times the dialog was shown. */
    public static int shown;

    private final Map<UsbDevice, PendingIntent> open = new HashMap<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        // Unlike Android, which answers at once without a dialog when permission is already held,
        // this stub counts and answers every request.
        shown++;
        open.put(device, pendingIntent);
        if (grants != null) answer(device, grants);
    }

    /** The user's answer to the dialog still open for the device. */
    public void answer(UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
        if (granted) grantPermission(device);
        Intent answer = new Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        open.remove(device).send(RuntimeEnvironment.getApplication(), 0, answer);
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return hasPermission(device) ? super.openDevice(device) : null;
    }
}
