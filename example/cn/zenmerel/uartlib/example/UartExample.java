/*
 * Drives one device through the manager in a single Robolectric test and prints each return value
 * instead of asserting it. @Config installs the two shadow classes for the USB calls the library
 * makes. The steps must keep this order: plug, init, enumerate, permission with a looper drain,
 * open, line setup, loopback write and read, GPIO, close.
 */
package cn.zenmerel.uartlib.example;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.base.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.base.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.gpio.ChipType;
import cn.zenmerel.uartlib.standin.ShadowChipConnection;
import cn.zenmerel.uartlib.standin.ShadowChipUsbManager;
import cn.zenmerel.uartlib.standin.WchChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * An app's use of the library, on the stand-in chip of stubs/: the host plugs a CH9102F in, and
 * the app finds it, asks for permission, opens it, sets its line, writes a line that the loopback
 * plug brings back, drives a GPIO pin and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowChipConnection.class, ShadowChipUsbManager.class})
public class UartExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WchChip chip = new WchChip(ChipType.CHIP_CH9102F);
        // Plugged before init so the device already exists when enumDevice runs; devices.get(0)
        // needs at least one device in the list.
        chip.plug();

        WCHUARTManager manager = WCHUARTManager.getInstance();
        manager.init(app);
        List<UsbDevice> devices = manager.enumDevice();
        System.out.println("enumDevice: " + devices);
        UsbDevice device = devices.get(0);
        manager.requestPermission(app, device);
        // idleMainLooper runs the tasks queued on the main looper, so anything requestPermission
        // posted there has run before openDevice.
        ShadowLooper.idleMainLooper();
        System.out.println("openDevice: " + manager.openDevice(device));
        System.out.println("getChipType: " + manager.getChipType(device));
        System.out.println("getSerialCount: " + manager.getSerialCount(device));
        // The arguments are port 0, 115200 baud, 8 data bits, 1 stop bit, parity 0 (none) and
        // checkValid true, in the order UsbConnection.setSerialParameter takes them.
        System.out.println("setSerialParameter: " + manager.setSerialParameter(device, 0, 115200, 8, 1, 0, true));
        System.out.println("getSerialBaud: " + manager.getSerialBaud(device, 0));

        byte[] line = "hello, uart\n".getBytes(StandardCharsets.UTF_8);
        System.out.println("syncWriteData: " + manager.syncWriteData(device, 0, line, 0, line.length));
        // Asks for as many bytes as were written, so a full echo matches the sent text; trim()
        // strips the trailing newline before printing.
        byte[] back = manager.readData(device, 0, 1000, line.length);
        System.out.println("readData: " + new String(back, StandardCharsets.UTF_8).trim());

        // The pin is enabled as an output before setGPIOVal, and getGPIOVal then reads the level
        // back so it can be compared.
        System.out.println("enableGPIO 0 OUT: " + manager.enableGPIO(device, 0, true, GPIO_DIR.OUT));
        System.out.println("setGPIOVal 0 HIGH: " + manager.setGPIOVal(device, 0, GPIO_VALUE.HIGH));
        System.out.println("getGPIOVal 0: " + manager.getGPIOVal(device, 0));

        // close takes the Application rather than the device; the last print shows the isConnected
        // value it leaves.
        manager.close(app);
        System.out.println("after close, isConnected: " + manager.isConnected(device));
    }
}
