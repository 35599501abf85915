/*
 * Passes USB attach, detach and permission-result broadcasts to one IUsbStateChange listener,
 * which setUsbStateChangeListener may replace at any time. A broadcast with no device, or one that
 * arrives before a listener is set, is only logged.
 */
package cn.zenmerel.uartlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.utils.Logger;
import cn.zenmerel.uartlib.utils.UsbUtil;

/**
 * 接收USB插拔和权限结果广播，并交给监听者
 */
public class UsbReceiver extends BroadcastReceiver {
    private IUsbStateChange usbStateChangeListener;

    public void setUsbStateChangeListener(IUsbStateChange usbStateChangeListener) {
        this.usbStateChangeListener = usbStateChangeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Read once into a local, so the null check and the call below use the same listener even
        // if it is replaced meanwhile.
        IUsbStateChange listener = usbStateChangeListener;
        if (usbDevice == null || listener == null) {
            Logger.log("usb broadcast dropped: " + intent.getAction());
            return;
        }
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            listener.usbDeviceAttach(usbDevice);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            listener.usbDeviceDetach(usbDevice);
        } else if (UsbUtil.ACTION_USB_PERMISSION.equals(action)) {
            // A permission intent without the granted extra counts as refused; any other action is
            // ignored.
            listener.usbDevicePermission(usbDevice, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        }
    }
}
