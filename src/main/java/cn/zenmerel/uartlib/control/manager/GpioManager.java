/*
 * Singleton with no state of its own; removeDevice only forwards to GpioUtil.forgetDevice, where
 * the per-device data is kept.
 */
package cn.zenmerel.uartlib.control.manager;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.gpio.GpioUtil;

/**
 * 设备的GPIO缓存信息管理
 */
public class GpioManager {
    private static final GpioManager instance = new GpioManager();

    public static GpioManager getInstance() {
        return instance;
    }

    /**
     * 忘掉设备的芯片类型，重新打开时会重新识别
     */
    public void removeDevice(UsbDevice usbDevice) {
        GpioUtil.forgetDevice(usbDevice);
    }
}
