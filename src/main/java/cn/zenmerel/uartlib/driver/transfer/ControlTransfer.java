/*
 * Wraps UsbDeviceConnection.controlTransfer with vendor request types. The register address is
 * passed as the request code, and value and index go through unchanged. Reads always use a 2000 ms
 * timeout and ask for the whole buffer length, while writes take the caller's timeout. Results are
 * the controlTransfer byte count, which is negative on failure.
 */
package cn.zenmerel.uartlib.driver.transfer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.connection.UsbConnection;

/**
 * 芯片寄存器的厂商控制传输，请求码即寄存器地址
 */
public class ControlTransfer {
    private static final int VENDOR_IN = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
    private static final int VENDOR_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int READ_TIMEOUT = 2000;

    /**
     * 读寄存器到buffer
     *
     * @return 读到的长度，出错时为负数
     */
    public static int readRegister(UsbConnection usbConnection, int addr, int value, int index, byte[] buffer) {
        return readRegister(usbConnection.getDeviceConnection(), addr, value, index, buffer);
    }

    /**
     * Used where only the raw connection is at hand, as in ChipTypeResolver during open().
     */
    public static int readRegister(UsbDeviceConnection connection, int addr, int value, int index, byte[] buffer) {
        return connection.controlTransfer(VENDOR_IN, addr, value, index, buffer, buffer.length, READ_TIMEOUT);
    }

    /**
     * 写寄存器，数据在value和index中
     *
     * @return 传输的长度，出错时为负数
     */
    public static int writeRegister(UsbConnection usbConnection, int addr, int value, int index, int timeout) {
        return writeRegister(usbConnection, addr, value, index, null, timeout);
    }

    /**
     * 写寄存器，并带上数据阶段的data
     *
     * @return 传输的长度，出错时为负数
     */
    public static int writeRegister(UsbConnection usbConnection, int addr, int value, int index, byte[] data, int timeout) {
        // A null data means no data stage, and a length of 0 is sent.
        return usbConnection.getDeviceConnection().controlTransfer(VENDOR_OUT, addr, value, index, data,
                data == null ? 0 : data.length, timeout);
    }
}
