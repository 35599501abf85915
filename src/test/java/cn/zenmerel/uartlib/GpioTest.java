/*
 * Checks GPIO on opened chips, both through the manager's calls and in the WchChip's registers. It
 * covers chips driving a pin high, CH344Q keeping its pins in one bit mask, setting a value only
 * on an enabled output pin within the count, a chip without GPIO refusing, and a reopened device
 * having its type read again.
 */
package cn.zenmerel.uartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.base.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.base.gpio.GPIO_Status;
import cn.zenmerel.uartlib.base.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.gpio.ChipType;
import cn.zenmerel.uartlib.standin.WchChip;

import org.junit.Test;

import java.util.List;

public class GpioTest extends ChipTestBase {
    /**
     * Drives one pin HIGH as OUT and checks it through the library and in the chip's port
     * register that GpioUtil's table names for it (port 0 = A, 1 = B, 2 = C).
     */
    private void drivePinHigh(ChipType model, int pin, int port, int bit) throws Exception {
        WchChip chip = plugAndGrant(model);
        UsbDevice device = open(chip);
        assertTrue(manager.isSupportGPIOFeature(device));
        // queryGPIOCount must equal the count in the ChipType table.
        assertEquals(model.count, manager.queryGPIOCount(device));
        assertTrue(manager.enableGPIO(device, pin, true, GPIO_DIR.OUT));
        assertTrue(manager.setGPIOVal(device, pin, GPIO_VALUE.HIGH));
        assertEquals(GPIO_VALUE.HIGH, manager.getGPIOVal(device, pin));
        GPIO_Status status = manager.queryGPIOStatus(device, pin);
        assertTrue(status.isEnabled());
        assertEquals(GPIO_DIR.OUT, status.getDir());
        assertEquals(GPIO_VALUE.HIGH, status.getValue());
        // Each port register is a byte with one bit per pin, and exactly that bit must be set. &
        // 0xFF makes a negative byte compare as 0 to 255, so bit 7 reads as 128, not -128.
        assertEquals(1 << bit, chip.gpioEnable[port] & 0xFF);
        assertEquals(1 << bit, chip.gpioDir[port] & 0xFF);
        assertEquals(1 << bit, chip.gpioVal[port] & 0xFF);
    }

    @Test
    public void tableChipsDriveTheirPins() throws Exception {
        // The arguments are model, pin, port and bit. Pin 5 of CH9102X is port C (2) bit 0, while
        // pin 2 of CH9102F is port B (1) bit 4, so the mapping differs per model.
        drivePinHigh(ChipType.CHIP_CH9102X, 5, 2, 0);
        drivePinHigh(ChipType.CHIP_CH9102F, 2, 1, 4);
        drivePinHigh(ChipType.CHIP_CH9103M, 4, 0, 0);
        drivePinHigh(ChipType.CHIP_CH9101UH, 1, 2, 3);
    }

    @Test
    public void ch344DrivesItsPinsAndReportsOnlyTheEnabledOne() throws Exception {
        WchChip chip = plugAndGrant(ChipType.CHIP_CH344Q);
        UsbDevice device = open(chip);
        // Pin 9 is within CH344Q's 12 pins.
        assertTrue(manager.enableGPIO(device, 9, true, GPIO_DIR.OUT));
        assertTrue(manager.setGPIOVal(device, 9, GPIO_VALUE.HIGH));
        assertEquals(GPIO_VALUE.HIGH, manager.getGPIOVal(device, 9));
        // CH344 keeps all pins in one value with bit n for pin n, so pin 9 high is 1 << 9 = 512.
        assertEquals(1 << 9, chip.ch344Val);

        List<GPIO_Status> all = manager.queryAllGPIOStatus(device);
        // queryAllGPIOStatus lists all 12 pins, and only pin 9 reports enabled.
        assertEquals(12, all.size());
        for (GPIO_Status status : all) {
            assertEquals(status.getGpioNr() == 9, status.isEnabled());
        }
    }

    @Test
    public void setGPIOValNeedsAnEnabledOutputPin() throws Exception {
        // One port-register chip and one CH344 are tested, since they store pins in different
        // registers.
        for (ChipType model : new ChipType[]{ChipType.CHIP_CH9102F, ChipType.CHIP_CH344L}) {
            UsbDevice device = open(model);
            // Setting a value throws on a disabled pin, and still throws once the pin is enabled
            // as an input. Pin number count (5 or 8) is out of range because pins start at 0.
            assertThrows(GPIOException.class, () -> manager.setGPIOVal(device, 1, GPIO_VALUE.HIGH));
            manager.enableGPIO(device, 1, true, GPIO_DIR.IN);
            assertThrows(GPIOException.class, () -> manager.setGPIOVal(device, 1, GPIO_VALUE.HIGH));
            assertThrows(GPIOException.class, () -> manager.enableGPIO(device, model.count, true, GPIO_DIR.OUT));
        }
    }

    @Test
    public void aChipWithoutGpioSaysSo() throws Exception {
        UsbDevice device = open(ChipType.CHIP_CH340);
        assertFalse(manager.isSupportGPIOFeature(device));
        // The message is checked word for word, so changing its text breaks this test.
        Exception e = assertThrows(Exception.class, () -> manager.queryGPIOCount(device));
        assertEquals("Not support GPIO!", e.getMessage());
    }

    @Test
    public void aDeviceOpenedAgainIsIdentifiedAgain() throws Exception {
        WchChip chip = plugAndGrant(ChipType.CHIP_CH9103M);
        UsbDevice device = open(chip);
        manager.queryGPIOCount(device);
        manager.queryGPIOCount(device);
        // Taken after two queries, so it counts only what the reopen and the third query cost.
        // Exactly 2 more reads are expected, so the type is not reused from the earlier
        // connection.
        int reads = chip.typeReads;
        manager.disconnect(device);
        open(chip);
        manager.queryGPIOCount(device);
        assertEquals(reads + 2, chip.typeReads);
    }
}
