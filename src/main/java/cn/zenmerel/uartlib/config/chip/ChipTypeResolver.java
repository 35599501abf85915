/*
 * Finds a device's ChipType2 from two sources that UsbConnection.open tries in this order. First
 * comes the ChipTypeTable entry for the device's vendor and product id. If there is none, a vendor
 * read of the two-byte chip-type register is made on the already opened connection.
 */
package cn.zenmerel.uartlib.config.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chip.type.ChipType2;
import cn.zenmerel.uartlib.config.hardware.ChipTypeTable;
import cn.zenmerel.uartlib.driver.transfer.ControlTransfer;
import cn.zenmerel.uartlib.gpio.ChipType;
import cn.zenmerel.uartlib.utils.Logger;

/**
 * 确定设备的芯片型号
 */
public class ChipTypeResolver {
    private static final int CHIP_TYPE_ADDR = 0x5F;

    /**
     * @return 应用记录的芯片型号，没有记录时返回null
     */
    public static ChipType2 getRecordedChipType(UsbDevice usbDevice) {
        return ChipTypeTable.get(usbDevice.getVendorId(), usbDevice.getProductId());
    }

    /**
     * 通过已打开的连接读芯片类型寄存器，类型字节在两个字节中的第二个
     *
     * @return 芯片型号，读取失败或类型未知时返回null
     */
    public static ChipType2 resolveChipType(UsbDeviceConnection connection, UsbDevice usbDevice) {
        byte[] buffer = new byte[2];
        if (ControlTransfer.readRegister(connection, CHIP_TYPE_ADDR, 0, 0, buffer) < 0) {
            Logger.log("failed to read chip type of " + usbDevice.getDeviceName());
            return null;
        }
        // Only byte 1 is used; a type value that fromTypeValue doesn't know gives null rather than
        // an exception.
        ChipType chipType = ChipType.fromTypeValue(buffer[1]);
        return chipType == null ? null : chipType.model;
    }
}
