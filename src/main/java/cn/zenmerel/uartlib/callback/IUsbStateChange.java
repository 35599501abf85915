/*
 * Callback for attach, detach and permission results on a UsbDevice; granted tells whether
 * permission was given.
 */
package cn.zenmerel.uartlib.callback;

import android.hardware.usb.UsbDevice;

/**
 * USB设备插拔和权限结果回调
 */
public interface IUsbStateChange {
    void usbDeviceDetach(UsbDevice device);

    void usbDeviceAttach(UsbDevice device);

    void usbDevicePermission(UsbDevice device, boolean granted);
}
