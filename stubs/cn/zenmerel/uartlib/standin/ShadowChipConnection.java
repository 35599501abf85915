// STAND-IN (test code, not the library): a shadow of UsbDeviceConnection wired to WchChip.
package cn.zenmerel.uartlib.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN: a Robolectric shadow of UsbDeviceConnection that hands every transfer to the
 * {@link WchChip} of the connection's device, in place of Robolectric's own shadow. Give it
 * with {@code @Config(shadows = {ShadowChipConnection.class, ShadowChipUsbManager.class})}.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowChipConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    volatile boolean closed;

    private WchChip chip() {
        return WchChip.of(ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice"));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !closed && usbInterface.getId() < chip().ports.length;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        // This always returns true, even after close. UsbDeviceConnection instead reports whether
        // the release succeeded.
        return true;
    }

    @Implementation
    protected void close() {
        WchChip chip = chip();
        synchronized (chip) {
            closed = true;
            chip.notifyAll();
        }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        return closed ? -1 : chip().control(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        int port = endpoint.getEndpointNumber() - 1;
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return chip().bulkOut(port, buffer, offset, length);
        }
        try {
            return chip().bulkIn(this, port, buffer, offset, length, timeout);
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
