/*
 * Process-wide singleton that maps each UsbDevice to one byte per port. UsbConnection.enableSerial
 * writes 1 or 0 there, and getInterfaceState reads it back.
 */
package cn.zenmerel.uartlib.control.manager;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.exception.UartLibException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 各设备串口的使用状态：非0表示串口在使用中
 */
public class InterfaceManager {
    private static final InterfaceManager instance = new InterfaceManager();

    private final ConcurrentHashMap<UsbDevice, byte[]> interfaceStates = new ConcurrentHashMap<>();

    public static InterfaceManager getInstance() {
        return instance;
    }

    public void setInterfaceState(UsbDevice usbDevice, int serialCount, int interfaceIndex, byte state) {
        // The array length is fixed by the first call for a device. A later index past that length
        // throws ArrayIndexOutOfBoundsException until removeDevice drops the entry.
        interfaceStates.computeIfAbsent(usbDevice, device -> new byte[serialCount])[interfaceIndex] = state;
    }

    public byte getInterfaceState(UsbDevice usbDevice, int interfaceIndex) throws UartLibException {
        byte[] states = interfaceStates.get(usbDevice);
        // An unknown device or an out-of-range index throws instead of returning 0.
        if (states == null || interfaceIndex < 0 || interfaceIndex >= states.length) {
            throw new UartLibException("no interface state of " + usbDevice.getDeviceName() + " #" + interfaceIndex);
        }
        return states[interfaceIndex];
    }

    public void removeDevice(UsbDevice usbDevice) {
        interfaceStates.remove(usbDevice);
    }
}
