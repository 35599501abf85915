/*
 * Owns one opened USB serial device. open() picks the chip model, claims one interface per port
 * and enables each port, which starts one reader thread per port. Each reader either hands its
 * chunks to the data callback or appends them to the port's buffer, where readData and the
 * waitAndRead family take them under the port's monitor. Writes go out directly with bulkTransfer,
 * or through one executor thread that keeps queued writes in order; line settings and modem lines
 * use vendor control transfers. close() stops every thread by clearing the connected flag and the
 * thread fields that each loop compares itself against.
 */
package cn.zenmerel.uartlib.connection;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.base.error.SerialErrorType;
import cn.zenmerel.uartlib.base.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.base.gpio.GPIO_Status;
import cn.zenmerel.uartlib.base.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.base.other.ChipMasterFrequency;
import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.type.ChipType2;
import cn.zenmerel.uartlib.config.chip.ChipTypeResolver;
import cn.zenmerel.uartlib.control.manager.InterfaceManager;
import cn.zenmerel.uartlib.driver.transfer.ControlTransfer;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.gpio.GpioUtil;
import cn.zenmerel.uartlib.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * 一个USB串口设备的连接：每个串口一个带bulk IN/OUT端点的接口，串口设置以厂商请求发给芯片，
 * 请求的index为串口索引
 */
public class UsbConnection {
    /**
     * 每个串口接收buffer的大小，打开设备时生效
     */
    public static volatile int receiveBufferSize = 4096;

    /**
     * Each request code goes out as the control request with the port index as its index, through
     * ControlTransfer.
     */
    private static final int SERIAL_ENABLE_ADDR = 0xA1;      //value为1使能串口，0关闭串口
    private static final int SERIAL_LINE_SET_ADDR = 0xA2;    //数据阶段：波特率(4字节，低字节在前)、数据位、停止位、校验
    private static final int SERIAL_LINE_GET_ADDR = 0xA3;    //读回同样的7个字节
    private static final int MODEM_CONTROL_ADDR = 0xA4;      //value高字节为要改的位，低字节为电平
    private static final int MODEM_STATUS_ADDR = 0xA5;       //读1字节的modem状态
    private static final int SERIAL_ERROR_ADDR = 0xA6;       //按SerialErrorType顺序读各类错误个数
    private static final int MASTER_FREQUENCY_ADDR = 0xA7;   //读1字节的主频(MHz)

    /**
     * Modem-control bits; setModemControl sends the chosen bit both as the change mask and as the
     * level.
     */
    private static final int LINE_DTR = 0x01;
    private static final int LINE_RTS = 0x02;
    private static final int LINE_BREAK = 0x04;
    /**
     * Bits of the byte read from MODEM_STATUS_ADDR, decoded in pollModemStatus.
     */
    private static final int STATUS_CTS = 0x01;
    private static final int STATUS_DSR = 0x02;
    private static final int STATUS_RI = 0x04;
    private static final int STATUS_DCD = 0x08;

    /**
     * Lowest baud rate accepted when checkValid is set; the upper bound comes from
     * ChipType2.getMaxBaud().
     */
    private static final int MIN_BAUD = 50;
    /**
     * Milliseconds allowed for control writes and bulk writes.
     */
    private static final int TIMEOUT = 2000;
    /**
     * Milliseconds slept between two rounds of modem-status reads over all ports.
     */
    private static final int MODEM_POLL_INTERVAL = 20;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    /**
     * Set by open(); every transfer goes through it.
     */
    private UsbDeviceConnection deviceConnection;
    private ChipType2 chipType;
    /**
     * The list index is the serial index that every public method takes and that is sent as the
     * control request's index; the list is filled in interface order during open().
     */
    private final List<Port> ports = new ArrayList<>();
    /**
     * Created in open() and shut down in close(); it has one thread, so async writes leave in the
     * order they were submitted.
     */
    private ExecutorService writer;
    /**
     * Cleared first in close(), which makes blocked waitAndRead calls and the modem poller stop.
     */
    private volatile boolean connected = false;
    private volatile IDataCallback dataCallback;
    private volatile IModemStatus modemStatusCallback;
    /**
     * A poller keeps running only while it is the thread stored here, so storing null or a new
     * thread retires it.
     */
    private volatile Thread modemPoller;

    /**
     * 一个串口的端点、读线程和接收buffer
     */
    private static class Port {
        final UsbInterface usbInterface;
        final UsbEndpoint in;
        final UsbEndpoint out;
        /**
         * Sized from receiveBufferSize when the Port is built, so a later change to that value
         * affects only ports made by a later open().
         */
        final byte[] buffer = new byte[receiveBufferSize];
        /**
         * Count of valid bytes at the front of buffer; it is read and changed only under this
         * Port's monitor.
         */
        int length;
        /**
         * Last modem byte reported to the callback; it stays -1 until setModemStatusCallback reads
         * a baseline.
         */
        int modemStatus = -1;
        /**
         * readLoop keeps running while this equals its own thread; nulling it ends the loop once
         * the current transfer returns.
         */
        volatile Thread reader;

        Port(UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
            this.usbInterface = usbInterface;
            this.in = in;
            this.out = out;
        }

        /**
         * Appends as much as fits and drops the rest: with a capacity of 4096, 4000 held and 200
         * arriving, 96 bytes are kept and 104 dropped. notifyAll wakes waitAndRead callers so they
         * recheck the byte count.
         */
        synchronized void put(byte[] data, int count) {
            int stored = Math.min(count, buffer.length - length);
            System.arraycopy(data, 0, buffer, length, stored);
            length += stored;
            if (stored < count) {
                Logger.log("receive buffer full, " + (count - stored) + " bytes dropped");
            }
            notifyAll();
        }

        /**
         * Removes up to max bytes from the front and slides the remainder down, so bytes come out
         * in arrival order. With 10 held and max 4, four bytes are returned and six move to index
         * 0. Nothing held gives an empty array.
         */
        synchronized byte[] take(int max) {
            int count = Math.min(max, length);
            byte[] data = Arrays.copyOf(buffer, count);
            System.arraycopy(buffer, count, buffer, 0, length - count);
            length -= count;
            return data;
        }
    }

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    /**
     * 打开设备：识别芯片，声明各串口的接口，使能各串口并开始读数据
     */
    public void open() throws UartLibException, ChipException {
        // A null connection means the device couldn't be opened; nothing else has been set up yet,
        // so the method simply throws.
        deviceConnection = usbManager.openDevice(usbDevice);
        if (deviceConnection == null) {
            throw new UartLibException("failed to open " + usbDevice.getDeviceName());
        }
        // A model recorded through ChipTypeTable takes precedence; the register read is tried only
        // when there is no record.
        chipType = ChipTypeResolver.getRecordedChipType(usbDevice);
        if (chipType == null) {
            chipType = ChipTypeResolver.resolveChipType(deviceConnection, usbDevice);
        }
        // Neither source knew the chip; the connection is closed directly because no interface has
        // been claimed yet.
        if (chipType == null) {
            deviceConnection.close();
            throw new ChipException("unknown chip type: " + usbDevice.getDeviceName());
        }
        // Interfaces are scanned in order, and only until getSerialCount() ports are found, so
        // extra interfaces are ignored; ports get consecutive indexes in scan order.
        for (int i = 0; i < usbDevice.getInterfaceCount() && ports.size() < chipType.getSerialCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // Only bulk endpoints count; if an interface has several in one direction, the
                // last one found wins.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            // An interface without both a bulk IN and a bulk OUT endpoint isn't a port and is
            // skipped without being claimed.
            if (in != null && out != null) {
                // With force true the claim disconnects a kernel driver if one is bound; on
                // failure close() releases the interfaces claimed so far.
                if (!deviceConnection.claimInterface(usbInterface, true)) {
                    close();
                    throw new UartLibException("failed to claim interface " + usbInterface.getId());
                }
                ports.add(new Port(usbInterface, in, out));
            }
        }
        // Having too few usable interfaces for the model is an error, not a partial open.
        if (ports.size() < chipType.getSerialCount()) {
            close();
            throw new ChipException(chipType + " needs " + chipType.getSerialCount() + " serial interfaces");
        }
        // Set before the ports are enabled, so waitAndRead calls made as soon as reading starts
        // don't return at once.
        connected = true;
        writer = Executors.newSingleThreadExecutor();
        // Enabling each port on the chip also records it as in use and starts its reader.
        for (int i = 0; i < ports.size(); i++) {
            enableSerial(i, true);
        }
        Logger.log("open " + usbDevice.getDeviceName() + " as " + chipType);
    }

    /**
     * 关闭连接，读线程、写线程和modem轮询随之结束
     */
    public void close() {
        // Order matters: connected goes false before waiters are woken, so each woken waitAndRead
        // sees it and returns what it has instead of waiting again.
        connected = false;
        // The poller exits at its next loop check, after at most one 20 ms sleep and one round of
        // status reads.
        modemPoller = null;
        if (writer != null) {
            // shutdown lets writes already queued run, but later asyncWriteData calls then fail
            // with ChipException.
            writer.shutdown();
        }
        for (Port port : ports) {
            // Nulling reader stops readLoop once its current bulkTransfer returns, and notifyAll
            // wakes threads blocked in waitAndRead on this port.
            port.reader = null;
            synchronized (port) {
                port.notifyAll();
            }
            deviceConnection.releaseInterface(port.usbInterface);
        }
        if (deviceConnection != null) {
            deviceConnection.close();
        }
        Logger.log("close " + usbDevice.getDeviceName());
    }

    public boolean isConnected() {
        return connected;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public UsbDeviceConnection getDeviceConnection() {
        return deviceConnection;
    }

    public ChipType2 getChipInfo() {
        return chipType;
    }

    //region serial

    /**
     * 使能或关闭串口，使能的串口开始读数据
     */
    public boolean enableSerial(int interfaceIndex, boolean enable) throws ChipException {
        // port() throws ChipException for an out-of-range index before any transfer is sent.
        Port port = port(interfaceIndex);
        // A failed control transfer returns false and leaves the recorded state and the reader
        // thread as they were.
        if (ControlTransfer.writeRegister(this, SERIAL_ENABLE_ADDR, enable ? 1 : 0, interfaceIndex, TIMEOUT) < 0) {
            return false;
        }
        // Stored as 1 or 0 in InterfaceManager; ports.size() only sizes the array the first time
        // this device is seen.
        InterfaceManager.getInstance().setInterfaceState(usbDevice, ports.size(), interfaceIndex, (byte) (enable ? 1 : 0));
        // Disabling only clears reader, which ends the thread after its current transfer. Enabling
        // starts a thread only when none is set, so a repeated enable doesn't start a second
        // reader.
        if (!enable) {
            port.reader = null;
        } else if (port.reader == null) {
            port.reader = new Thread(() -> readLoop(port, interfaceIndex), "uart-read-" + interfaceIndex);
            port.reader.start();
        }
        return true;
    }

    /**
     * 设置串口参数：数据位5-8，停止位1、2，校验0无、1奇、2偶、3标志、4空格
     *
     * @param checkValid 为true时芯片不能接受的参数在发送前被拒绝
     */
    public boolean setSerialParameter(int interfaceIndex, int baudRate, int dataBit, int stopBit, int parity, boolean checkValid)
            throws ChipException {
        // When checkValid is false nothing is checked, and the values go to the chip as given.
        if (checkValid && (baudRate < MIN_BAUD || baudRate > chipType.getMaxBaud() || dataBit < 5 || dataBit > 8
                || stopBit < 1 || stopBit > 2 || parity < 0 || parity > 4)) {
            throw new ChipException(String.format("%s can't take %d baud, %d data bits, %d stop bits, parity %d",
                    chipType, baudRate, dataBit, stopBit, parity));
        }
        // Seven bytes: the baud rate as a little-endian int, then data bits, stop bits and parity.
        // For 115200, 8, 1, 0 this is 00 C2 01 00 08 01 00.
        byte[] line = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate)
                .put((byte) dataBit).put((byte) stopBit).put((byte) parity).array();
        // True when the control transfer reports no error.
        return ControlTransfer.writeRegister(this, SERIAL_LINE_SET_ADDR, 0, interfaceIndex, line, TIMEOUT) >= 0;
    }

    /**
     * Reads the seven line-setting bytes but uses only the first four; for example, 00 C2 01 00
     * decodes to 115200.
     */
    public int getSerialBaud(int interfaceIndex) throws ChipException {
        byte[] line = new byte[7];
        // An error, or fewer than four bytes, can't yield a baud rate, so it throws.
        if (ControlTransfer.readRegister(this, SERIAL_LINE_GET_ADDR, 0, interfaceIndex, line) < 4) {
            throw new ChipException("failed to read the line settings of COM" + interfaceIndex);
        }
        return ByteBuffer.wrap(line).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Reads one unsigned byte as MHz. A value of 48 becomes FREQ_48M, while a failed read, or a
     * value with no constant such as 50, throws ChipException.
     */
    public ChipMasterFrequency getChipMasterFrequency() throws ChipException {
        byte[] buffer = new byte[1];
        ChipMasterFrequency frequency = null;
        if (ControlTransfer.readRegister(this, MASTER_FREQUENCY_ADDR, 0, 0, buffer) >= 1) {
            frequency = ChipMasterFrequency.fromMHz(buffer[0] & 0xFF);
        }
        if (frequency == null) {
            throw new ChipException("failed to read the chip master frequency");
        }
        return frequency;
    }

    public boolean setDTR(int interfaceIndex, boolean setVal) {
        return setModemControl(interfaceIndex, LINE_DTR, setVal);
    }

    public boolean setRTS(int interfaceIndex, boolean setVal) {
        return setModemControl(interfaceIndex, LINE_RTS, setVal);
    }

    public boolean setBreak(int interfaceIndex, boolean setVal) {
        return setModemControl(interfaceIndex, LINE_BREAK, setVal);
    }

    /**
     * The line bit goes in the high byte as the change mask and, when setVal is true, also in the
     * low byte as the level. RTS on sends 0x0202, RTS off sends 0x0200 and DTR on sends 0x0101.
     */
    private boolean setModemControl(int interfaceIndex, int line, boolean setVal) {
        return ControlTransfer.writeRegister(this, MODEM_CONTROL_ADDR, line << 8 | (setVal ? line : 0), interfaceIndex, TIMEOUT) >= 0;
    }

    /**
     * 设置modem状态回调，不为null时轮询各串口的CTS、DSR、RI、DCD，变化时回调
     */
    public void setModemStatusCallback(IModemStatus modemStatusCallback) {
        this.modemStatusCallback = modemStatusCallback;
        // Clearing the thread field makes the running poller stop at its next check.
        if (modemStatusCallback == null) {
            modemPoller = null;
        } else if (modemPoller == null) {
            // Baselines are read before the poller starts, so only changes after this call are
            // reported. Replacing a non-null callback while polling just swaps the callback.
            for (int i = 0; i < ports.size(); i++) {
                ports.get(i).modemStatus = readModemStatus(i);
            }
            modemPoller = new Thread(this::pollModemStatus, "uart-modem");
            modemPoller.start();
        }
    }

    private void pollModemStatus() {
        // The loop ends once the connection closes or modemPoller holds a different thread or
        // null.
        while (connected && modemPoller == Thread.currentThread()) {
            for (int i = 0; i < ports.size(); i++) {
                // A failed read (-1) is skipped and keeps the old baseline. The callback is read
                // once into a local, so a concurrent change to null is never called.
                int status = readModemStatus(i);
                IModemStatus callback = modemStatusCallback;
                // Example: a status of 0x05 reports CTS and RI set, and DSR and DCD clear.
                if (status >= 0 && status != ports.get(i).modemStatus && callback != null) {
                    ports.get(i).modemStatus = status;
                    callback.onStatusChanged(i, (status & STATUS_CTS) != 0, (status & STATUS_DSR) != 0,
                            (status & STATUS_RI) != 0, (status & STATUS_DCD) != 0);
                }
            }
            try {
                Thread.sleep(MODEM_POLL_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends polling for good.
                return;
            }
        }
    }

    /**
     * Returns the status byte as 0-255, or -1 when the transfer fails or returns nothing.
     */
    private int readModemStatus(int interfaceIndex) {
        byte[] buffer = new byte[1];
        if (ControlTransfer.readRegister(this, MODEM_STATUS_ADDR, 0, interfaceIndex, buffer) < 1) {
            return -1;
        }
        return buffer[0] & 0xFF;
    }

    /**
     * @return 打开以来芯片在该串口报告的该类错误个数
     */
    public int querySerialErrorCount(int interfaceIndex, SerialErrorType type) throws ChipException {
        // One count byte per SerialErrorType constant, three in all, read in constant order.
        byte[] counts = new byte[SerialErrorType.values().length];
        if (ControlTransfer.readRegister(this, SERIAL_ERROR_ADDR, 0, interfaceIndex, counts) < counts.length) {
            throw new ChipException("failed to read the error counts of COM" + interfaceIndex);
        }
        // Indexed by ordinal and read unsigned, so counts range from 0 to 255: bytes 02 00 07 with
        // OVERRUN give 7.
        return counts[type.ordinal()] & 0xFF;
    }

    //endregion

    //region data

    private void readLoop(Port port, int interfaceIndex) {
        // Each chunk holds one max-sized packet of the IN endpoint.
        byte[] chunk = new byte[port.in.getMaxPacketSize()];
        while (port.reader == Thread.currentThread()) {
            // The timeout comes from WCHUARTManager.getReadTimeout(). A timeout or error returns 0
            // or less, and the loop just rechecks reader.
            int len = deviceConnection.bulkTransfer(port.in, chunk, chunk.length, WCHUARTManager.getReadTimeout());
            if (len <= 0) {
                continue;
            }
            // Read once per chunk, so a callback set or cleared mid-stream applies from the next
            // chunk. The callback runs on this reader thread and gets its own copy, because chunk
            // is reused.
            IDataCallback callback = dataCallback;
            if (callback != null) {
                callback.onData(interfaceIndex, Arrays.copyOf(chunk, len), len);
            } else {
                port.put(chunk, len);
            }
        }
    }

    /**
     * Valid indexes run from 0 to ports.size()-1; anything else throws ChipException.
     */
    private Port port(int interfaceIndex) throws ChipException {
        if (interfaceIndex < 0 || interfaceIndex >= ports.size()) {
            throw new ChipException("the usbDevice only has " + ports.size() + " COM");
        }
        return ports.get(interfaceIndex);
    }

    /**
     * 以端点包大小分包同步写
     *
     * @return 写出的字节数，传输失败时为失败前已写出的字节数
     */
    public int syncWriteData(int interfaceIndex, byte[] data, int offset, int count) throws ChipException {
        // port() validates the index before anything is sent.
        UsbEndpoint out = port(interfaceIndex).out;
        int written = 0;
        // Locking the endpoint keeps concurrent writers on one port, such as the async writer
        // thread and a direct caller, from interleaving packets.
        synchronized (out) {
            while (written < count) {
                // Splits the data into packets of the endpoint's max size: 150 bytes with 64-byte
                // packets go out as 64, 64 and 22.
                int size = Math.min(out.getMaxPacketSize(), count - written);
                int len = deviceConnection.bulkTransfer(out, data, offset + written, size, TIMEOUT);
                if (len <= 0) {
                    Logger.log("write failed on COM" + interfaceIndex + " after " + written + " bytes");
                    break;
                }
                // A short transfer just advances written, and the next packet starts where it
                // stopped.
                written += len;
            }
        }
        return written;
    }

    /**
     * 交给写线程按顺序写出，立即返回
     */
    public void asyncWriteData(int interfaceIndex, byte[] data) throws ChipException {
        // Validates the index now, so a bad one throws to the caller rather than on the writer
        // thread.
        port(interfaceIndex);
        // The copy lets the caller reuse data at once; the queued task writes the copy.
        byte[] copy = data.clone();
        try {
            writer.execute(() -> {
                try {
                    syncWriteData(interfaceIndex, copy, 0, copy.length);
                } catch (ChipException e) {
                    // Failures on the writer thread are only logged, and the caller isn't told.
                    Logger.log(e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            // This happens once close() has shut the writer down.
            throw new ChipException("can't queue the write on COM" + interfaceIndex);
        }
    }

    /**
     * Doesn't wait: returns everything buffered, possibly an empty array.
     */
    public byte[] readData(int interfaceIndex) throws ChipException {
        return port(interfaceIndex).take(Integer.MAX_VALUE);
    }

    /**
     * Doesn't wait; returns at most size bytes.
     */
    public byte[] readData(int interfaceIndex, int size) throws ChipException {
        return port(interfaceIndex).take(size);
    }

    /**
     * Waits up to vTime ms for vMin bytes, then returns at most vMin.
     */
    public byte[] readByVTimeAndVMin(int interfaceIndex, int vTime, int vMin) throws ChipException, InterruptedException {
        return waitAndRead(interfaceIndex, vTime, vMin, vMin);
    }

    /**
     * A vMin of Integer.MAX_VALUE is never reached, so this waits the full vTime (forever if it is
     * 0) and then returns everything buffered.
     */
    public byte[] readByVTime(int interfaceIndex, int vTime) throws ChipException, InterruptedException {
        return waitAndRead(interfaceIndex, vTime, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * No time limit: blocks until vMin bytes arrive or the connection closes.
     */
    public byte[] readByVMin(int interfaceIndex, int vMin) throws ChipException, InterruptedException {
        return waitAndRead(interfaceIndex, 0, vMin, vMin);
    }

    /**
     * 等到buffer中有vMin个字节，或vTime毫秒过去(vTime为0时不限时)，再读出至多max个字节
     */
    private byte[] waitAndRead(int interfaceIndex, int vTime, int vMin, int max) throws ChipException, InterruptedException {
        Port port = port(interfaceIndex);
        // With vTime 0 the deadline is unused, and wait(0) blocks until notified.
        long deadline = System.currentTimeMillis() + vTime;
        synchronized (port) {
            // Rechecked after every wake, so a spurious wakeup, or a put that leaves too few
            // bytes, just waits again; closing ends the wait.
            while (connected && port.length < vMin) {
                long left = deadline - System.currentTimeMillis();
                if (vTime > 0 && left <= 0) {
                    break;
                }
                port.wait(vTime > 0 ? left : 0);
            }
            // Returns what is held, up to max, which may be fewer than vMin after a timeout or
            // close. With vTime 100, vMin 8 and 3 bytes received, it gives 3 bytes; a vMin of 0 or
            // less returns at once.
            return port.take(max);
        }
    }

    public int getCurrentReadDataLength(int interfaceIndex) throws ChipException {
        Port port = port(interfaceIndex);
        // Locked so the count isn't read in the middle of a put or take.
        synchronized (port) {
            return port.length;
        }
    }

    /**
     * 设置数据回调，不为null时收到的数据交给回调而不进入buffer
     */
    public void setDataCallback(IDataCallback dataCallback) {
        // Bytes already buffered stay there for readData; readLoop uses the new value from its
        // next chunk.
        this.dataCallback = dataCallback;
    }

    //endregion

    //region GPIO

    public boolean isSupportGPIO() throws GPIOException {
        // The GPIO methods pass this connection to GpioUtil, which does the chip-specific work.
        return GpioUtil.isGpioSupported(this);
    }

    public int getGPIOCount() throws GPIOException {
        return GpioUtil.getGpioCount(this);
    }

    public GPIO_Status getGPIOStatus(int pin) throws GPIOException {
        return GpioUtil.getGpioStatus(this, pin);
    }

    public List<GPIO_Status> getAllGPIOStatus() throws GPIOException {
        // Reads the pin count first and passes it on.
        return GpioUtil.getAllGpioStatus(this, GpioUtil.getGpioCount(this));
    }

    public boolean enableGPIO(int pin, boolean enable, GPIO_DIR dir) throws GPIOException {
        return GpioUtil.setGpioConfig(this, pin, enable, dir);
    }

    public boolean setGPIOVal(int pin, GPIO_VALUE value) throws GPIOException {
        return GpioUtil.setGpioValue(this, pin, value);
    }

    public GPIO_VALUE getGPIOVal(int pin) throws GPIOException {
        // Tests the pin's bit from GpioUtil.pinBit against the value mask: a set bit means HIGH
        // and a clear bit means LOW.
        return (GpioUtil.getGpioValueMask(this) & GpioUtil.pinBit(pin)) != 0 ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
    }

    //endregion
}
