// STAND-IN (test code, not the library): the USB service's answer to a permission request.
package cn.zenmerel.uartlib.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * STAND-IN for the part of Android's USB service that answers a permission request: the user's
 * choice (granted, unless {@link #refuse} is set) is recorded and sent to the app's PendingIntent
 * with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, as the system does. The rest is Robolectric's
 * ShadowUsbManager.
 */
@Implements(UsbManager.class)
public class ShadowChipUsbManager extends ShadowUsbManager {
    /** Set by a test: the user refuses the next requests. */
    public static volatile boolean refuse = false;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        // The answer is sent at once, with no dialog shown, and a refusal is sent even for a
        // device already granted, where Android answers granted without asking.
        boolean granted = !refuse;
        if (granted) {
            grantPermission(device);
        }
        Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
