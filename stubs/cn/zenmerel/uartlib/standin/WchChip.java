// STAND-IN (test code, not the library): a WCH chip and its UsbDevice, in place of real hardware.
package cn.zenmerel.uartlib.standin;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import cn.zenmerel.uartlib.base.error.SerialErrorType;
import cn.zenmerel.uartlib.chip.type.ChipType2;
import cn.zenmerel.uartlib.gpio.ChipType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for a WCH USB-to-serial chip of one model, not a real device. It answers the vendor
 * requests that the library sends as the chip would, keeping them as real state: the chip-type
 * register, the GPIO registers, and each port's enable, line settings, DTR/RTS/break and error
 * counters. A loopback plug sits on every port: bytes written to a port's bulk OUT come back on
 * its bulk IN, DTR drives DSR and DCD, RTS drives CTS. Requests it does not know stall (-1).
 * {@link ShadowChipConnection} hands it the transfers of a UsbDeviceConnection.
 */
public class WchChip {
    public static final int WCH_VENDOR_ID = 0x1A86;
    private static final int PACKET_SIZE = 32;
    private static final Map<String, WchChip> chips = new ConcurrentHashMap<>();
    private static int deviceNumber = 0;

    public final ChipType model;
    public final UsbDevice device;
    public final Port[] ports;
    /** Table GPIO registers of ports A, B, C. */
    public final byte[] gpioEnable = new byte[3];
    public final byte[] gpioDir = new byte[3];
    public final byte[] gpioVal = new byte[3];
    /** CH344 GPIO masks, bit i for GPIO i. */
    public int ch344Enable;
    public int ch344Dir;
    public int ch344Val;
    /** Requests that this chip is told to stall, as a faulty chip would. */
    public final Set<Integer> stalledRequests = new HashSet<>();
    /** How often the chip-type register was read. */
    public int typeReads;

    /** One serial port of the chip. */
    public static class Port {
        public boolean enabled;
        public int baud = 9600;
        public int dataBits = 8;
        public int stopBits = 1;
        public int parity = 0;
        public boolean dtr;
        public boolean rts;
        public boolean breakOn;
        final int[] errors = new int[SerialErrorType.values().length];
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /** How long the last bulk IN was allowed to wait, in ms. */
    public volatile int lastReadTimeout = -1;

    public WchChip(ChipType model) {
        this(model, WCH_VENDOR_ID, 0);
    }

    /** A chip of this model sold under another vendor/product id (product id 0: WCH's own). */
    public WchChip(ChipType model, int vendorId, int productId) {
        this.model = model;
        ports = new Port[model.model.getSerialCount()];
        UsbInterface[] interfaces = new UsbInterface[ports.length];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = new Port();
            interfaces[i] = new UsbInterface(i, 0, "COM" + i, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            interfaces[i].setEndpoints(new UsbEndpoint[]{
                    new UsbEndpoint(0x01 + i, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                    new UsbEndpoint(0x81 + i, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(interfaces);
        String name;
        synchronized (WchChip.class) {
            name = String.format("/dev/bus/usb/001/%03d", ++deviceNumber);
        }
        device = new UsbDevice.Builder(name, vendorId, productId == 0 ? productId() : productId, 0, 0, 0, "WCH", model.model.name(), "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        chips.put(name, this);
    }

    static WchChip of(UsbDevice device) {
        return chips.get(device.getDeviceName());
    }

    private int productId() {
        switch (model.model) {
            case CH340: return 0x7523;
            case CH341: return 0x5523;
            case CH342: return 0x55D2;
            case CH343: return 0x55D3;
            case CH344: return 0x55D5;
            case CH347: return 0x55DA;
            case CH9101: return 0x55D8;
            case CH9103: return 0x55D7;
            case CH9104: return 0x55DF;
            default: return 0x55D4;
        }
    }

    private int clockMHz() {
        switch (model.model) {
            case CH340:
            case CH341: return 12;
            case CH347: return 120;
            default: return 48;
        }
    }

    /** The host sees the device plugged in: it is listed, and ACTION_USB_DEVICE_ATTACHED is sent. */
    public void plug() {
        ((ShadowUsbManager) Shadow.extract(usbManager())).addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** The host sees the device unplugged: it leaves the list, and ACTION_USB_DEVICE_DETACHED is sent. */
    public void unplug() {
        ((ShadowUsbManager) Shadow.extract(usbManager())).removeUsbDevice(device);
        // Connections that are open stay usable here: waiting or later transfers are not failed,
        // while on a real removal they return an error.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Application.USB_SERVICE);
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The serial line brings an error of this type to the port, as a noisy line would. */
    public synchronized void reportLineError(int port, SerialErrorType type) {
        ports[port].errors[type.ordinal()]++;
    }

    /** A vendor control transfer; returns the length moved, or -1 for a stall. */
    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        boolean in = (requestType & UsbConstants.USB_DIR_IN) != 0;
        // Standard requests such as GET_DESCRIPTOR also stall here, though a real USB device must
        // answer them on endpoint 0.
        if ((requestType & 0x60) != UsbConstants.USB_TYPE_VENDOR || stalledRequests.contains(request)) {
            return -1;
        }
        boolean tableGpio = model.valid && model.model != ChipType2.CH344;
        boolean ch344Gpio = model.valid && !tableGpio;
        Port port = index >= 0 && index < ports.length ? ports[index] : null;
        ByteBuffer out = buffer == null ? null : ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        switch (in ? request : -request) {
            case 0x5F:
                typeReads++;
                return reply(out, 0, model.typeValue);
            case 0xAD:
                return tableGpio ? reply(out, gpioEnable[0], gpioEnable[1], gpioEnable[2]) : -1;
            case 0xA9:
                return tableGpio ? reply(out, gpioDir[0], gpioDir[1], gpioDir[2], gpioVal[0], gpioVal[1], gpioVal[2]) : -1;
            case -0xAA:
                if (!tableGpio) return -1;
                gpioEnable[0] = (byte) value;
                gpioDir[0] = (byte) (value >> 8);
                gpioEnable[1] = (byte) index;
                gpioDir[1] = (byte) (index >> 8);
                return 0;
            case -0xAB:
                if (!tableGpio) return -1;
                gpioVal[0] = (byte) (gpioVal[0] & ~value | (value >> 8) & value);
                gpioVal[1] = (byte) (gpioVal[1] & ~index | (index >> 8) & index);
                return 0;
            case -0xAC:
                if (!tableGpio) return -1;
                gpioDir[2] = (byte) value;
                gpioVal[2] = (byte) (value >> 8);
                gpioEnable[2] = (byte) index;
                return 0;
            case 0xB1:
                return ch344Gpio ? reply(out, ch344Enable, ch344Enable >> 8, ch344Dir, ch344Dir >> 8, ch344Val, ch344Val >> 8) : -1;
            case -0xB2:
                if (!ch344Gpio || value >= model.count) return -1;
                ch344Enable = (index & 1) != 0 ? ch344Enable | 1 << value : ch344Enable & ~(1 << value);
                ch344Dir = (index & 2) != 0 ? ch344Dir | 1 << value : ch344Dir & ~(1 << value);
                return 0;
            case -0xB3:
                if (!ch344Gpio || value >= model.count) return -1;
                ch344Val = index != 0 ? ch344Val | 1 << value : ch344Val & ~(1 << value);
                return 0;
            case 0xA7:
                return reply(out, clockMHz());
            case -0xA1:
                if (port == null) return -1;
                port.enabled = value != 0;
                if (port.enabled) {
                    Arrays.fill(port.errors, 0);
                }
                notifyAll();
                return 0;
            case -0xA2:
                if (port == null || out == null || length < 7) return -1;
                port.baud = out.getInt();
                port.dataBits = out.get();
                port.stopBits = out.get();
                port.parity = out.get();
                return length;
            case 0xA3:
                if (port == null || length < 7) return -1;
                out.putInt(port.baud).put((byte) port.dataBits).put((byte) port.stopBits).put((byte) port.parity);
                return 7;
            case -0xA4:
                if (port == null) return -1;
                int mask = value >> 8;
                if ((mask & 1) != 0) port.dtr = (value & 1) != 0;
                if ((mask & 2) != 0) port.rts = (value & 2) != 0;
                if ((mask & 4) != 0) port.breakOn = (value & 4) != 0;
                return 0;
            case 0xA5:
                // loopback plug: RTS -> CTS, DTR -> DSR and DCD
                return port == null ? -1 : reply(out, (port.rts ? 0x01 : 0) | (port.dtr ? 0x02 | 0x08 : 0));
            case 0xA6:
                if (port == null) return -1;
                byte[] counts = new byte[port.errors.length];
                for (int i = 0; i < counts.length; i++) {
                    counts[i] = (byte) Math.min(port.errors[i], 255);
                }
                return reply(out, counts);
            default:
                return -1;
        }
    }

    private static int reply(ByteBuffer out, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return reply(out, data);
    }

    private static int reply(ByteBuffer out, byte[] data) {
        if (out == null || out.remaining() < data.length) {
            return -1;
        }
        out.put(data);
        return data.length;
    }

    /** Bulk OUT of a port: the bytes go out on its line and the loopback plug brings them back. */
    synchronized int bulkOut(int port, byte[] data, int offset, int length) {
        if (port >= ports.length || !ports[port].enabled) {
            return -1;
        }
        ports[port].received.write(data, offset, length);
        notifyAll();
        return length;
    }

    /**
     * Bulk IN of a port: waits for received bytes up to timeout ms (0: no limit) and fails at once
     * once the port is stopped or the connection closed.
     */
    synchronized int bulkIn(ShadowChipConnection connection, int port, byte[] data, int offset, int length, int timeout)
            throws InterruptedException {
        lastReadTimeout = timeout;
        long deadline = System.currentTimeMillis() + timeout;
        while (port < ports.length && ports[port].enabled && !connection.closed && ports[port].received.size() == 0) {
            long left = deadline - System.currentTimeMillis();
            if (timeout > 0 && left <= 0) {
                return -1;
            }
            wait(timeout > 0 ? left : 0);
        }
        if (port >= ports.length || !ports[port].enabled || connection.closed) {
            return -1;
        }
        byte[] all = ports[port].received.toByteArray();
        // One call returns at most one 32-byte packet, while a real bulk transfer into a larger
        // buffer may gather several packets.
        int count = Math.min(Math.min(length, PACKET_SIZE), all.length);
        System.arraycopy(all, 0, data, offset, count);
        ports[port].received.reset();
        ports[port].received.write(all, count, all.length - count);
        return count;
    }
}
