/*
 * Reads and sets GPIO pins through three vendor registers: one status read returns the enable,
 * direction and level masks, and two writes take the pin number in value. setValue first reads the
 * full status so it can refuse pins that aren't enabled or aren't outputs, so setting a level
 * costs two transfers. getValueMask also reads all six bytes on every call.
 */
package cn.zenmerel.uartlib.gpio;

import cn.zenmerel.uartlib.base.gpio.GPIO_All_Status;
import cn.zenmerel.uartlib.base.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.base.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.connection.UsbConnection;
import cn.zenmerel.uartlib.driver.transfer.ControlTransfer;
import cn.zenmerel.uartlib.exception.GPIOException;

/**
 * CH344L/CH344Q的GPIO：芯片直接以GPIO编号为下标保存使能、方向和电平掩码
 */
public class Ch344Gpio {
    static private final int CH344_GPIO_STATUS_ADDR = 0xB1; //读使能、方向、电平三个16位掩码(低字节在前)
    static private final int CH344_GPIO_CONFIG_ADDR = 0xB2; //value为gpio序号，index的bit0为使能、bit1为输出
    static private final int CH344_GPIO_VALUE_ADDR = 0xB3;  //value为gpio序号，index为电平

    static public GPIO_All_Status getAllStatus(UsbConnection usb_connection) throws GPIOException {
        byte[] buffer = new byte[6];
        if (ControlTransfer.readRegister(usb_connection, CH344_GPIO_STATUS_ADDR, 0, 0, buffer) < buffer.length) {
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        return new GPIO_All_Status(mask(buffer, 0), mask(buffer, 2), mask(buffer, 4));
    }

    static public short getValueMask(UsbConnection usb_connection) throws GPIOException {
        return getAllStatus(usb_connection).getGPIOVal();
    }

    static public boolean setConfig(UsbConnection usb_connection, int gpioNr, boolean enable, GPIO_DIR inOut) {
        // Enable is bit 0 and output is bit 1: an enabled output gives 3, an enabled input 1 and a
        // disabled input 0.
        int config = (enable ? 1 : 0) | (inOut == GPIO_DIR.OUT ? 2 : 0);
        return ControlTransfer.writeRegister(usb_connection, CH344_GPIO_CONFIG_ADDR, gpioNr, config, 2000) >= 0;
    }

    /**
     * 引脚须已使能且为输出，否则抛出异常
     */
    static public boolean setValue(UsbConnection usb_connection, int gpioNr, GPIO_VALUE value) throws GPIOException {
        // A wrong pin state throws GPIOException, while a failed write only returns false.
        GPIO_All_Status status = getAllStatus(usb_connection);
        if ((status.getGPIOEnable() & GpioUtil.pinBit(gpioNr)) == 0) {
            throw new GPIOException("this gpio isn't enabled");
        }
        if ((status.getGPIODir() & GpioUtil.pinBit(gpioNr)) == 0) {
            throw new GPIOException("this gpio's dir isn't out");
        }
        int level = value == GPIO_VALUE.HIGH ? 1 : 0;
        return ControlTransfer.writeRegister(usb_connection, CH344_GPIO_VALUE_ADDR, gpioNr, level, 2000) >= 0;
    }

    private static short mask(byte[] buffer, int offset) {
        // Little-endian pair: bytes 05 01 give 0x0105, which means pins 0, 2 and 8.
        return (short) ((buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8);
    }
}
