/*
 * Lists the attached USB devices whose vendor/product pair is in HardwareTable, and asks the
 * system for access to one device. The answer comes back as a broadcast with
 * ACTION_USB_PERMISSION, which UsbReceiver forwards to its listener.
 */
package cn.zenmerel.uartlib.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.config.hardware.HardwareTable;

import java.util.ArrayList;

/**
 * USB枚举与权限
 */
public class UsbUtil {
    /**
     * 权限结果广播的action，UsbReceiver以此接收
     */
    public static final String ACTION_USB_PERMISSION = "cn.zenmerel.uartlib.permission";

    /**
     * @return 已插入且在HardwareTable中的设备
     */
    public static ArrayList<UsbDevice> enumDevices(UsbManager usbManager) {
        // A new list is built on every call. It is empty, never null, when no device matches.
        ArrayList<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (HardwareTable.contains(usbDevice.getVendorId(), usbDevice.getProductId())) {
                devices.add(usbDevice);
            }
        }
        Logger.log("enum device count:" + devices.size());
        return devices;
    }

    public static boolean hasPermission(UsbManager usbManager, UsbDevice usbDevice) {
        return usbManager.hasPermission(usbDevice);
    }

    /**
     * 申请权限，系统把结果填入广播的PendingIntent(因此须为MUTABLE，并指定本应用包名)
     */
    public static void requestPermission(UsbManager usbManager, Context context, UsbDevice usbDevice, int requestCode) {
        // setPackage limits the broadcast to this app, so only its own receiver gets the result.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // An equal intent with the same requestCode returns the existing PendingIntent rather than
        // a new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(usbDevice, pendingIntent);
    }
}
