/*
 * Checks the data path of an opened device against a WchChip, which the assertions show echoing
 * bulk-out bytes back on the same port. It covers buffered reads, sized and timed reads, ordered
 * async writes, receive-buffer overflow, the data callback, and refusals on a device that is not
 * open. awaitBuffered polls the buffered length because echoed bytes arrive on a read thread some
 * time after the write returns.
 */
package cn.zenmerel.uartlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.gpio.ChipType;
import cn.zenmerel.uartlib.standin.WchChip;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class DataTest extends ChipTestBase {
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Waits until the port has buffered this many bytes. */
    private void awaitBuffered(UsbDevice device, int port, int count) throws Exception {
        // Polls at most 200 times at 10 ms, about 2 s, then asserts the exact count. A slow read
        // thread fails the test instead of hanging it, and too many bytes also fail.
        for (int i = 0; i < 200 && manager.getCurrentReadDataLength(device, port) < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, manager.getCurrentReadDataLength(device, port));
    }

    @Test
    public void writtenBytesComeBackOnTheSamePort() throws Exception {
        // This is set before the device is opened. The last assertion checks that the chip's
        // bulk-in transfers were given 50 ms.
        WCHUARTManager.setReadTimeout(50);
        WchChip chip = plugAndGrant(ChipType.CHIP_CH344Q);
        UsbDevice device = open(chip);
        // The line is longer than 32 bytes, so the echo spans more than one bulk packet and must
        // come back whole and in order.
        byte[] data = bytes("a line longer than one 32-byte packet of the endpoint\n");
        assertEquals(data.length, manager.syncWriteData(device, 1, data, 0, data.length));
        awaitBuffered(device, 1, data.length);
        assertArrayEquals(data, manager.readData(device, 1));
        // Port 0 received nothing, so the echo did not leak to other ports.
        assertEquals(0, manager.readData(device, 0).length);
        assertEquals(50, chip.lastReadTimeout);
    }

    @Test
    public void readWithSizeLeavesTheRest() throws Exception {
        UsbDevice device = open(ChipType.CHIP_CH340);
        // With offset 2 and length 6, only abcdef is written, skipping the xx and yy around it.
        manager.syncWriteData(device, 0, bytes("xxabcdefyy"), 2, 6);
        awaitBuffered(device, 0, 6);
        // Reading 4 of the 6 bytes leaves 2 buffered. readDataAndWaitIfEmpty then returns only
        // those 2, ef, although 10 were asked for.
        assertArrayEquals(bytes("abcd"), manager.readData(device, 0, 4));
        assertEquals(2, manager.getCurrentReadDataLength(device, 0));
        assertArrayEquals(bytes("ef"), manager.readDataAndWaitIfEmpty(device, 0, 10));
    }

    @Test
    public void vTimeAndVMinReads() throws Exception {
        UsbDevice device = open(ChipType.CHIP_CH340);
        manager.asyncWriteData(device, 0, bytes("12345"));
        long start = System.currentTimeMillis();
        // The arguments are timeout in ms, then count. With 5 bytes coming and 4 asked for, the
        // call returns once 4 are in, well before 5000 ms.
        assertArrayEquals(bytes("1234"), manager.readData(device, 0, 5000, 4));
        assertTrue(System.currentTimeMillis() - start < 4000);
        // A count of 0 with 150 ms returns whatever has arrived, here the leftover 5.
        assertArrayEquals(bytes("5"), manager.readData(device, 0, 150, 0));

        manager.asyncWriteData(device, 0, bytes("ab"));
        start = System.currentTimeMillis();
        // Only 2 of the 3 bytes asked for come, so the call waits out the 200 ms and returns those
        // 2; the 190 bound allows for timer slack.
        assertArrayEquals(bytes("ab"), manager.readData(device, 0, 200, 3));
        assertTrue(System.currentTimeMillis() - start >= 190);

        manager.asyncWriteData(device, 0, bytes("xyz"));
        // A timeout of 0 with a count of 3 waits for the 3 bytes with no time limit.
        assertArrayEquals(bytes("xyz"), manager.readData(device, 0, 0, 3));
        // A timeout of 0 with a count of 0, and a negative timeout, are both refused with
        // ChipException.
        assertThrows(ChipException.class, () -> manager.readData(device, 0, 0, 0));
        assertThrows(ChipException.class, () -> manager.readData(device, 0, -1, 5));
    }

    @Test
    public void asyncWritesArriveInOrder() throws Exception {
        UsbDevice device = open(ChipType.CHIP_CH344L);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Twenty asyncWriteData calls queued back to back must come back joined, in call order, on
        // port 3.
        for (int i = 0; i < 20; i++) {
            byte[] chunk = bytes("chunk " + i + ";");
            manager.asyncWriteData(device, 3, chunk);
            expected.write(chunk);
        }
        // Waits up to 5000 ms for exactly the total length.
        assertArrayEquals(expected.toByteArray(), manager.readData(device, 3, 5000, expected.size()));
    }

    @Test
    public void aFullReceiveBufferDropsTheOverflow() throws Exception {
        // Set before the open. With a buffer of 8, only 8 of the 12 echoed bytes are kept.
        WCHUARTManager.setReceiveBufferSize(8);
        UsbDevice device = open(ChipType.CHIP_CH340);
        manager.syncWriteData(device, 0, bytes("0123456789AB"), 0, 12);
        awaitBuffered(device, 0, 8);
        // The extra sleep gives the last 4 bytes time to arrive, showing they are dropped rather
        // than late. The first 8 bytes are the ones kept, not the newest.
        Thread.sleep(50);
        assertArrayEquals(bytes("01234567"), manager.readData(device, 0));
    }

    @Test
    public void theDataCallbackTakesTheBytesUntilRemoved() throws Exception {
        UsbDevice device = open(ChipType.CHIP_CH342);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The callback records the port as one byte and then the data, so cb on port 1 becomes
        // {1,'c','b'}. got is also the lock, because the callback runs on another thread.
        manager.registerDataCallback(device, (port, buffer, length) -> {
            synchronized (got) {
                got.write(port);
                got.write(buffer, 0, length);
                got.notifyAll();
            }
        });
        manager.syncWriteData(device, 1, bytes("cb"), 0, 2);
        synchronized (got) {
            // Waits up to 2 s unless the 3 bytes are already in; notifyAll in the callback ends
            // the wait early.
            if (got.size() < 3) {
                got.wait(2000);
            }
        }
        assertArrayEquals(new byte[]{1, 'c', 'b'}, got.toByteArray());
        // Bytes given to the callback are not also kept in the read buffer.
        assertEquals(0, manager.getCurrentReadDataLength(device, 1));

        // Once the callback is removed, bytes go to the read buffer again.
        manager.removeDataCallback(device);
        manager.syncWriteData(device, 1, bytes("buf"), 0, 3);
        awaitBuffered(device, 1, 3);
    }

    @Test
    public void readsAndWritesNeedAnOpenDevice() throws Exception {
        // This device is granted but never opened.
        WchChip chip = plugAndGrant(ChipType.CHIP_CH340);
        UsbDevice device = chip.device;
        assertThrows(ChipException.class, () -> manager.readData(device, 0));
        assertThrows(ChipException.class, () -> manager.readData(device, 0, 100, 1));
        // Writes are only checked against UartLibException, and assertThrows accepts any subclass
        // of it.
        assertThrows(UartLibException.class, () -> manager.syncWriteData(device, 0, new byte[1], 0, 1));
        assertThrows(UartLibException.class, () -> manager.asyncWriteData(device, 0, new byte[1]));
        // Registering a callback also needs an open device, and the call throws ChipException even
        // with a null callback.
        assertThrows(ChipException.class, () -> manager.registerDataCallback(device, null));
    }
}
