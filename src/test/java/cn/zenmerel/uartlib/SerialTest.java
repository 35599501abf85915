/*
 * Checks serial port control on opened chips against the WchChip's per-port state. It covers line
 * settings per port, the validity check and how to bypass it, the port range, master frequency,
 * modem lines and their callback, error counts, failing control transfers, and the reset done on
 * disconnect.
 */
package cn.zenmerel.uartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.base.error.SerialErrorType;
import cn.zenmerel.uartlib.base.other.ChipMasterFrequency;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.gpio.ChipType;
import cn.zenmerel.uartlib.standin.WchChip;

import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialTest extends ChipTestBase {
    @Test
    public void lineSettingsReachTheirOwnPort() throws Exception {
        WchChip chip = plugAndGrant(ChipType.CHIP_CH344L);
        UsbDevice device = open(chip);
        assertTrue(manager.setSerialParameter(device, 0, 9600, 8, 1, 0, true));
        // The arguments are port, baud, data bits, stop bits, parity and checkValid. Port 2 gets
        // different values from port 0, showing that each setting reaches its own port without
        // overwriting the other.
        assertTrue(manager.setSerialParameter(device, 2, 921600, 7, 2, 2, true));
        assertEquals(921600, manager.getSerialBaud(device, 2));
        assertEquals(9600, manager.getSerialBaud(device, 0));
        assertEquals(7, chip.ports[2].dataBits);
        assertEquals(2, chip.ports[2].stopBits);
        assertEquals(2, chip.ports[2].parity);
    }

    @Test
    public void checkValidRefusesWhatTheChipCannotTake() throws Exception {
        WchChip chip = plugAndGrant(ChipType.CHIP_CH340);
        UsbDevice device = open(chip);
        // With checkValid true, 9 data bits, parity 5 and 3000000 baud are each refused on CH340,
        // and the baud read back is still 9600.
        assertThrows(ChipException.class, () -> manager.setSerialParameter(device, 0, 115200, 9, 1, 0, true));
        assertThrows(ChipException.class, () -> manager.setSerialParameter(device, 0, 115200, 8, 1, 5, true));
        assertThrows(ChipException.class, () -> manager.setSerialParameter(device, 0, 3000000, 8, 1, 0, true));
        assertEquals(9600, manager.getSerialBaud(device, 0));
        // With checkValid false, the same 3000000 is sent without the check and read back.
        assertTrue(manager.setSerialParameter(device, 0, 3000000, 8, 1, 0, false));
        assertEquals(3000000, manager.getSerialBaud(device, 0));
    }

    @Test
    public void portsPastTheCountThrow() throws Exception {
        UsbDevice device = open(ChipType.CHIP_CH344Q);
        // CH344Q has ports 0 to 3, so 4 and -1 both throw.
        assertThrows(ChipException.class, () -> manager.setSerialParameter(device, 4, 9600, 8, 1, 0, true));
        assertThrows(ChipException.class, () -> manager.enableSerial(device, 4, true));
        assertThrows(ChipException.class, () -> manager.setDTR(device, -1, true));
    }

    @Test
    public void masterFrequencyIsAskedOfTheChip() throws Exception {
        // The frequency reported is 12M for CH340 and 48M for CH344L.
        assertEquals(ChipMasterFrequency.FREQ_12M, manager.getChipMasterFrequency(open(ChipType.CHIP_CH340)));
        assertEquals(ChipMasterFrequency.FREQ_48M, manager.getChipMasterFrequency(open(ChipType.CHIP_CH344L)));
    }

    @Test
    public void modemLinesReachTheChipAndTheCallback() throws Exception {
        WchChip chip = plugAndGrant(ChipType.CHIP_CH344L);
        UsbDevice device = open(chip);
        BlockingQueue<String> changes = new ArrayBlockingQueue<>(10);
        // Each change is queued as a string with the port and the four input lines, so a poll of 2
        // s waits for the next event.
        manager.registerModemStatusCallback(device, (port, cts, dsr, ri, dcd) ->
                changes.add(port + " cts=" + cts + " dsr=" + dsr + " ri=" + ri + " dcd=" + dcd));
        assertTrue(manager.setDTR(device, 1, true));
        // The assertions expect DTR on port 1 to raise DSR and DCD on that port, and RTS on port 3
        // to raise CTS.
        assertEquals("1 cts=false dsr=true ri=false dcd=true", changes.poll(2, TimeUnit.SECONDS));
        assertTrue(manager.setRTS(device, 3, true));
        assertEquals("3 cts=true dsr=false ri=false dcd=false", changes.poll(2, TimeUnit.SECONDS));
        assertTrue(manager.setBreak(device, 0, true));
        assertTrue(chip.ports[0].breakOn);

        // After removeDataCallback, the DTR change on port 2 produces no modem callback within 200
        // ms.
        manager.removeDataCallback(device);
        manager.setDTR(device, 2, true);
        assertEquals(null, changes.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aLineErrorCountsOnce() throws Exception {
        WchChip chip = plugAndGrant(ChipType.CHIP_CH344L);
        UsbDevice device = open(chip);
        // A framing error reported on port 2 counts once, leaving the parity count and port 1 at
        // 0.
        chip.reportLineError(2, SerialErrorType.FRAME);
        assertEquals(1, manager.querySerialErrorCount(device, 2, SerialErrorType.FRAME));
        assertEquals(0, manager.querySerialErrorCount(device, 2, SerialErrorType.PARITY));
        assertEquals(0, manager.querySerialErrorCount(device, 1, SerialErrorType.FRAME));
    }

    @Test
    public void aFailedControlTransferGivesFalseOrThrows() throws Exception {
        WchChip chip = plugAndGrant(ChipType.CHIP_CH340);
        UsbDevice device = open(chip);
        // Each listed request code now fails on the chip. setDTR and enableSerial then return
        // false, while getSerialBaud throws.
        chip.stalledRequests.add(0xA4);
        chip.stalledRequests.add(0xA3);
        chip.stalledRequests.add(0xA1);
        assertFalse(manager.setDTR(device, 0, true));
        assertFalse(manager.enableSerial(device, 0, false));
        assertThrows(ChipException.class, () -> manager.getSerialBaud(device, 0));
    }

    @Test
    public void disconnectResetsOnlyEnabledPorts() throws Exception {
        WchChip chip = plugAndGrant(ChipType.CHIP_CH342);
        UsbDevice device = open(chip);
        // Both ports get DTR, RTS and non-default line settings, and then port 1 is disabled.
        for (int port = 0; port < 2; port++) {
            manager.setDTR(device, port, true);
            manager.setRTS(device, port, true);
            manager.setSerialParameter(device, port, 9600, 7, 2, 1, true);
        }
        assertTrue(manager.enableSerial(device, 1, false));
        // Disconnect resets enabled port 0 to DTR and RTS off, 115200 baud and 8 data bits, but
        // leaves disabled port 1 with its settings.
        manager.disconnect(device);
        assertFalse(chip.ports[0].dtr || chip.ports[0].rts);
        assertEquals(115200, chip.ports[0].baud);
        assertEquals(8, chip.ports[0].dataBits);
        assertTrue(chip.ports[1].dtr && chip.ports[1].rts);
        assertEquals(9600, chip.ports[1].baud);
        // After disconnect, port calls on the device throw UartLibException.
        assertThrows(UartLibException.class, () -> manager.setDTR(device, 0, true));
    }
}
