/*
 * Acts as a process-wide singleton front end for USB serial adapters. It keeps one UsbConnection
 * per opened UsbDevice and routes every serial, modem-line, read/write and GPIO call to that
 * connection. init must run first: it stores the UsbManager and registers a UsbReceiver, whose
 * attach, detach and permission events come back through the IUsbStateChange methods. Those events
 * are then filtered by HardwareTable or by the connection map before reaching the app's listener.
 * Most per-port calls check the port index against the chip's serial count before delegating.
 * Disconnecting, whether manual, by detach or through close, clears the device from
 * InterfaceManager, GpioManager and the connection map.
 */
package cn.zenmerel.uartlib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.base.error.SerialErrorType;
import cn.zenmerel.uartlib.base.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.base.gpio.GPIO_Status;
import cn.zenmerel.uartlib.base.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.base.other.ChipMasterFrequency;
import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.chip.type.ChipType2;
import cn.zenmerel.uartlib.config.chip.ChipTypeResolver;
import cn.zenmerel.uartlib.config.hardware.ChipTypeTable;
import cn.zenmerel.uartlib.config.hardware.HardwareTable;
import cn.zenmerel.uartlib.connection.UsbConnection;
import cn.zenmerel.uartlib.control.manager.GpioManager;
import cn.zenmerel.uartlib.control.manager.InterfaceManager;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.utils.Logger;
import cn.zenmerel.uartlib.utils.UsbUtil;
import cn.zenmerel.uartlib.receiver.UsbReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 用于管理USB设备操作类的接口类
 * 需要优先初始化
 */
public final class WCHUARTManager implements IUsbStateChange {
    /**
     * 判断是否在调试模式
     */
    private static volatile boolean debugMode = false;
    /**
     * 读取信息的超时时间
     */
    private static volatile int readTimeout = 0;

    /**
     * Stored in a volatile static so a value written on one thread is visible to readers on
     * others; within this class it is only read back by getReadTimeout.
     */
    public static void setReadTimeout(int readTimeout) {
        WCHUARTManager.readTimeout = readTimeout;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    /**
     * 添加新的硬件信息
     *
     * @param vendorId  硬件的vid
     * @param productId 硬件的pid
     */
    public static void addNewHardware(int vendorId, int productId) {
        // HardwareTable is what usbDeviceAttach and usbDevicePermission consult, so adding a
        // vid/pid pair here lets events for that device reach the app listener.
        HardwareTable.add(vendorId, productId);
    }

    /**
     * 添加新的硬件信息
     *
     * @param vendorId  硬件的vid
     * @param productId 硬件的pid
     */
    public static void addNewHardwareAndChipType(int vendorId, int productId, ChipType2 chipType) {
        // The pair is entered in HardwareTable first, so the device passes the event filters. Its
        // chip type is then recorded in ChipTypeTable.
        addNewHardware(vendorId, productId);
        ChipTypeTable.add(vendorId, productId, chipType);
    }

    /**
     * 设置debug模式
     *
     * @param mode debug模式
     */
    public static void setDebug(boolean mode) {
        // Held in a volatile static, so a change made on one thread is seen by every thread that
        // calls isDebugMode.
        debugMode = mode;
    }

    /**
     * 当前是否是调试模式
     *
     * @return 返回是否是调试模式
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 设置数据接收
     *
     * @param size 数据接收的buffer的大小
     */
    public static void setReceiveBufferSize(int size) {
        // Writes a static field on UsbConnection, so the size is shared by all devices rather than
        // set per device.
        UsbConnection.receiveBufferSize = size;
    }

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile WCHUARTManager instance;

    /**
     * Created and attached in registerUsbReceiver; the same object is later passed to
     * unregisterReceiver, so it must not be replaced while registered.
     */
    private UsbReceiver usbReceiver;
    private UsbManager usbManager;

    /**
     * Guards against registering twice when init is called repeatedly and against unregistering
     * twice from close.
     */
    private boolean receiverRegistered = false;

    /**
     * 当前已经连接的串口设备列表
     */
    private HashMap<UsbDevice, UsbConnection> deviceConnections;

    /**
     * 数据回调函数
     */
    private HashMap<UsbDevice, IDataCallback> dataCallbacks;

    /**
     * usb状态变化回调
     */
    private IUsbStateChange usbStateListener = null;
    /**
     * Each permission request takes the next value, so the first request uses 110, the second 111
     * and so on, and concurrent callers never get the same code.
     */
    private AtomicInteger requestCode = new AtomicInteger(110);

    /**
     * 单例模式，获得UARTManager的引用
     *
     * @return UARTManager的引用
     */
    public static WCHUARTManager getInstance() {
        // Checks once without the lock so later calls don't synchronize, then again under the lock
        // so two racing first callers create only one instance.
        if (instance == null) {
            synchronized (WCHUARTManager.class) {
                if (instance == null) {
                    instance = new WCHUARTManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way to build one; both maps start empty.
     */
    private WCHUARTManager() {
        deviceConnections = new HashMap<>();
        dataCallbacks = new HashMap<>();
    }

    /**
     * 注册对Usb线或权限监听
     *
     * @param context 上下文的引用
     */
    private void registerUsbReceiver(@NonNull Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Custom action for the permission result broadcast, next to the system attach and detach
        // actions.
        filter.addAction("cn.zenmerel.uartlib.permission");
        usbReceiver = new UsbReceiver();
        // Context.RECEIVER_NOT_EXPORTED exists only from API 33, so older versions fall back to
        // the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        receiverRegistered = true;
        // UsbReceiver reports its events to this manager, which filters them before forwarding to
        // usbStateListener.
        usbReceiver.setUsbStateChangeListener(this);
    }

    /**
     * 注销usb监听全广播
     *
     * @param context 上下文的引用
     */
    private void unregisterUsbReceiver(@NonNull Context context) {
        // The flag is cleared before unregistering, so a second call does nothing instead of
        // unregistering a receiver that is no longer registered.
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(usbReceiver);
        }
    }

    /**
     * 被动断开连接
     *
     * @param usbDevice 串口设备
     */
    private void passiveDisconnect(@NonNull UsbDevice usbDevice) {
        // Used when the device has already gone away, so unlike disconnect it does not try to
        // reset DTR, RTS or serial parameters on the hardware.
        Logger.log("passive disconnect " + usbDevice.getDeviceName());

        // removeDataCallback finds the connection through deviceConnections, so it has to run
        // before the entry is removed below.
        removeDataCallback(usbDevice);
        //清空接口管理器中该设备的数据
        InterfaceManager.getInstance().removeDevice(usbDevice);
        //清除该设备对应的GpioManager数据
        GpioManager.getInstance().removeDevice(usbDevice);

        //关闭且删除通信连接
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        // Null when the device was never opened, in which case there is nothing to close.
        if (usbConnection != null) {
            usbConnection.close();
            deviceConnections.remove(usbDevice);
        }
    }

    /**
     * 初始化usbManager,务必先调用该函数再进行其他操作
     *
     * @param application 应用的引用
     */
    public void init(Application application) {
        // usbManager is reassigned on each call, but the receiver is registered only once. Using
        // the Application context lets the registration outlive single activities.
        usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        if (!receiverRegistered) {
            registerUsbReceiver(application);
        }
    }

    /**
     * 枚举USB所有硬件
     *
     * @return 返回符合条件的硬件设备列表
     */
    public ArrayList<UsbDevice> enumDevice() throws Exception {
        // A null usbManager means init has not run yet, which is reported as UartLibException.
        if (usbManager != null) {
            return UsbUtil.enumDevices(usbManager);
        } else {
            throw new UartLibException("invoke method init() firstly in Application");
        }
    }

    /**
     * 获取串口芯片类型
     *
     * @param usbDevice 硬件设备
     * @return 返回对应的芯片类型
     */
    public ChipType2 getChipType(@NonNull UsbDevice usbDevice) {
        // A chip type recorded for the device is returned first. Otherwise the type is resolved
        // over the open connection. The result is null when the type is not recorded and the
        // device has not been opened.
        ChipType2 chipType = ChipTypeResolver.getRecordedChipType(usbDevice);
        if (chipType != null) {
            return chipType;
        } else {
            //芯片类型没有记录
            UsbConnection usbConnection = deviceConnections.get(usbDevice);
            if (usbConnection == null) {
                //没有打开此设备
                Logger.log("the usb device isn't connected");
                return null;
            }
            return ChipTypeResolver.resolveChipType(usbConnection.getDeviceConnection(), usbDevice);
        }
    }

    /**
     * 打开usb设备
     *
     * @param usbDevice 硬件的引用
     * @return 返回打开的结果
     */
    public boolean openDevice(@NonNull UsbDevice usbDevice) throws UartLibException, NoPermissionException, ChipException {
        if (usbManager != null) {
            // Permission is checked before any connection is built; without it a
            // NoPermissionException is thrown and the map is left untouched.
            boolean hasPermission = UsbUtil.hasPermission(usbManager, usbDevice);
            if (hasPermission) {
                //已经打开过此设备
                if (isConnected(usbDevice)) {
                    return true;
                }
                // The connection is put in the map only after open() returns; if open throws,
                // nothing is stored and the device still counts as not connected. put replaces any
                // earlier entry for the same device.
                UsbConnection usbConnection = new UsbConnection(usbManager, usbDevice);
                usbConnection.open();
                deviceConnections.put(usbDevice, usbConnection);
                return true;
            } else {
                throw new NoPermissionException("No permission: " + usbDevice.toString());
            }
        } else {
            throw new UartLibException("invoke method init() firstly in Application");
        }
    }

    /**
     * 申请某个设备的权限
     *
     * @param context   上下文的引用
     * @param usbDevice usb的硬件结构体
     */
    public void requestPermission(@NonNull Context context, @NonNull UsbDevice usbDevice) throws Exception {
        if (usbManager != null) {
            // No request is made when permission is already held. The result of a request arrives
            // later as a broadcast and is passed on through usbDevicePermission.
            if (!UsbUtil.hasPermission(usbManager, usbDevice)) {
                UsbUtil.requestPermission(usbManager, context, usbDevice, requestCode.getAndIncrement());
            }
        } else {
            throw new UartLibException("invoke method init() firstly in Application");
        }
    }

    /**
     * 监听USB状态的变化
     *
     * @param usbStateListener 状态变化回调的引用
     */
    public void setUsbStateListener(IUsbStateChange usbStateListener) {
        // Only one listener is kept; a new call replaces the previous one, and null stops
        // forwarding.
        this.usbStateListener = usbStateListener;
    }

    /**
     * 得到对应USB设备具备的串口数量
     *
     * @param usbDevice 硬件结构体
     * @return 返回串口数量
     */
    public int getSerialCount(@NonNull UsbDevice usbDevice) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            // The serial count comes from the chip info of the open connection, so it is only
            // known once openDevice has succeeded.
            return usbConnection.getChipInfo().getSerialCount();
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 启动或关闭对应的串口
     *
     * @param usbDevice      硬件结构体
     * @param interfaceIndex 打开的串口索引
     * @param enable         是否使能
     * @return 返回串口设置的结果
     */
    public boolean enableSerial(@NonNull UsbDevice usbDevice, int interfaceIndex, boolean enable) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            int serialCount = usbConnection.getChipInfo().getSerialCount();
            // Valid indexes run from 0 to serialCount-1. With serialCount 2, indexes 0 and 1 are
            // passed on, while 2 or -1 throw ChipException with the message "the usbDevice only
            // has 2 COM".
            if (interfaceIndex >= 0 && interfaceIndex < serialCount) {
                return usbConnection.enableSerial(interfaceIndex, enable);
            } else {
                throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置串口通信参数
     *
     * @param usbDevice      传递的硬件的引用
     * @param interfaceIndex 对应的串口索引
     * @param baudRate       波特率
     * @param dataBit        数据位多少
     * @param stopBit        停止位多少
     * @param parity         奇偶校验
     * @return 返回串口参数设置的结果
     * @throws Exception 返回可能发生的异常
     */
    public boolean setSerialParameter(@NonNull UsbDevice usbDevice, int interfaceIndex, int baudRate, int dataBit, int stopBit, int parity, boolean checkValid)
            throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            int serialCount = usbConnection.getChipInfo().getSerialCount();
            // Uses the same index range check as enableSerial. The parameters and the checkValid
            // flag are passed to the connection without changes.
            if (interfaceIndex >= 0 && interfaceIndex < serialCount) {
                return usbConnection.setSerialParameter(interfaceIndex, baudRate, dataBit, stopBit, parity, checkValid);
            } else {
                throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 根据索引返回具体对应串口的波特率
     *
     * @param usbDevice      传递的硬件的引用
     * @param interfaceIndex 对应的串口索引
     * @return 返回串口波特率
     * @throws Exception 返回可能发生的异常
     */
    public int getSerialBaud(@NonNull UsbDevice usbDevice, int interfaceIndex) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            int serialCount = usbConnection.getChipInfo().getSerialCount();
            if (interfaceIndex >= 0 && interfaceIndex < serialCount) {
                // The baud rate comes from the connection for the checked index.
                return usbConnection.getSerialBaud(interfaceIndex);
            } else {
                throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 返回对应芯片的主频
     *
     * @param usbDevice 传递的硬件的引用
     * @return 返回芯片主频
     * @throws Exception 返回可能发生的异常
     */
    public ChipMasterFrequency getChipMasterFrequency(@NonNull UsbDevice usbDevice) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            // The chip frequency is per device, so there is no port index to check.
            return usbConnection.getChipMasterFrequency();
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置DTR
     *
     * @param usbDevice      传递的硬件的引用
     * @param interfaceIndex 对应的串口索引
     * @param setVal         传递的值
     * @return 返回设置的结果
     * @throws Exception 返回可能发生的异常
     */
    public boolean setDTR(@NonNull UsbDevice usbDevice, int interfaceIndex, boolean setVal)
            throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            int serialCount = usbConnection.getChipInfo().getSerialCount();
            // The index is checked against the chip's serial count before the line is driven.
            if (interfaceIndex >= 0 && interfaceIndex < serialCount) {
                return usbConnection.setDTR(interfaceIndex, setVal);
            } else {
                throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置RTS
     *
     * @param usbDevice      传递的硬件的引用
     * @param interfaceIndex 对应的串口索引
     * @param setVal         传递的值
     * @return 返回设置的结果
     * @throws Exception 返回可能发生的异常
     */
    public boolean setRTS(@NonNull UsbDevice usbDevice, int interfaceIndex, boolean setVal)
            throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            int serialCount = usbConnection.getChipInfo().getSerialCount();
            // Uses the same index range check as setDTR.
            if (interfaceIndex >= 0 && interfaceIndex < serialCount) {
                return usbConnection.setRTS(interfaceIndex, setVal);
            } else {
                throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置Break
     *
     * @param usbDevice      传递的硬件的引用
     * @param interfaceIndex 对应的串口索引
     * @param setVal         传递的值
     * @return 返回设置的结果
     * @throws Exception 返回可能发生的异常
     */
    public boolean setBreak(@NonNull UsbDevice usbDevice, int interfaceIndex, boolean setVal)
            throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            int serialCount = usbConnection.getChipInfo().getSerialCount();
            // Uses the same index range check as setDTR and setRTS.
            if (interfaceIndex >= 0 && interfaceIndex < serialCount) {
                return usbConnection.setBreak(interfaceIndex, setVal);
            } else {
                throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 注册针对CTS、DSR、RI、DCD的回调函数
     *
     * @param usbDevice 硬件数据结构
     * @param callback  回调函数
     * @throws Exception 返回异常
     */
    public void registerModemStatusCallback(@NonNull UsbDevice usbDevice, IModemStatus callback) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            // The callback is stored on the connection; removeDataCallback later clears it
            // together with the data callback.
            usbConnection.setModemStatusCallback(callback);
            Logger.log("register modem callback");
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 查询串口发生的错误个数
     *
     * @param usbDevice      传递的硬件的引用
     * @param interfaceIndex 对应的串口索引
     * @param type           传递参数的类型
     * @return 返回串口错误个数
     * @throws Exception 返回可能发生的异常
     */
    public int querySerialErrorCount(@NonNull UsbDevice usbDevice, int interfaceIndex, @NonNull SerialErrorType type)
            throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            int serialCount = usbConnection.getChipInfo().getSerialCount();
            // The index is checked against the serial count before asking for the count of the
            // given error type.
            if (interfaceIndex >= 0 && interfaceIndex < serialCount) {
                return usbConnection.querySerialErrorCount(interfaceIndex, type);
            } else {
                throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 同步写数据
     *
     * @param usbDevice      硬件的引用
     * @param interfaceIndex 索引
     * @param data           待写数据
     * @return 返回写数据的个数
     */
    public int syncWriteData(@NonNull UsbDevice usbDevice, int interfaceIndex, byte[] data, int offset, int count)
            throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            int serialCount = usbConnection.getChipInfo().getSerialCount();
            // The index is checked here; offset and count go through to the connection unchanged,
            // and the number written comes from the connection.
            if (interfaceIndex >= 0 && interfaceIndex < serialCount) {
                return usbConnection.syncWriteData(interfaceIndex, data, offset, count);
            } else {
                throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 异步写数据
     *
     * @param usbDevice      硬件的引用
     * @param interfaceIndex 索引
     * @param data           待写数据
     * @throws Exception 如果写入发生错误，则会抛出异常，否则为正常
     */
    public void asyncWriteData(@NonNull UsbDevice usbDevice, int interfaceIndex, byte[] data)
            throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            int serialCount = usbConnection.getChipInfo().getSerialCount();
            // Same checks as syncWriteData, but nothing is returned; write errors show up only as
            // exceptions.
            if (interfaceIndex >= 0 && interfaceIndex < serialCount) {
                usbConnection.asyncWriteData(interfaceIndex, data);
            } else {
                throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 从DataBuffer中读数据
     *
     * @param usbDevice      读的硬件设备
     * @param interfaceIndex 读的串口索引
     * @return 返回读到的数据
     */
    public byte[] readData(@NonNull UsbDevice usbDevice, int interfaceIndex) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            // Unlike the write and setting methods, the index is not checked against the serial
            // count here. An unopened device throws ChipException rather than UartLibException.
            return usbConnection.readData(interfaceIndex);
        } else {
            throw new ChipException("this device isn't connected");
        }
    }

    /**
     * 从DataBuffer中读指定长度数据
     *
     * @param usbDevice      读的硬件设备
     * @param interfaceIndex 读的串口索引
     * @param readSize       读的指定长度
     * @return 返回读到的数据
     * @throws Exception 抛出异常
     */
    public byte[] readData(@NonNull UsbDevice usbDevice, int interfaceIndex, int readSize) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            // Same lookup as the single-argument readData; readSize goes to the connection
            // unchanged.
            return usbConnection.readData(interfaceIndex, readSize);
        } else {
            throw new ChipException("this device isn't connected");
        }
    }

    /**
     * 按vTime和vMin从DataBuffer中读数据
     *
     * @param usbDevice      读的硬件设备
     * @param interfaceIndex 读的串口索引
     * @param vTime          时间间隔
     * @param vMin           最小接收的数据个数
     * @return 返回读到的数据
     */
    public byte[] readData(@NonNull UsbDevice usbDevice, int interfaceIndex, int vTime, int vMin) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            // The mode is chosen from the pair. Both positive uses vTime and vMin together, so
            // (100, 0) would go to readByVTime and (0, 16) to readByVMin. Every other pair,
            // including (0, 0) and any negative value, throws ChipException.
            if (vTime > 0 && vMin > 0) {
                return usbConnection.readByVTimeAndVMin(interfaceIndex, vTime, vMin);
            } else if (vTime > 0 && vMin == 0) {
                return usbConnection.readByVTime(interfaceIndex, vTime);
            } else if (vTime == 0 && vMin > 0) {
                return usbConnection.readByVMin(interfaceIndex, vMin);
            } else {
                throw new ChipException("vTime or vMin can't be less than 0");
            }
        } else {
            throw new ChipException("this device isn't connected");
        }
    }

    /**
     * 从DataBuffer中读数据，如果没有数据则等待waitTime后返回
     * <p>
     * 目前建议读取数据
     *
     * @param usbDevice      读的硬件设备
     * @param interfaceIndex 读的串口索引
     * @param waitTime       等待时间长度
     * @return 返回读到的数据
     * @throws Exception 抛出异常
     */
    public byte[] readDataAndWaitIfEmpty(@NonNull UsbDevice usbDevice, int interfaceIndex, int waitTime) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            // The buffer is read only once; the sleep below happens after this read.
            byte[] readArray = usbConnection.readData(interfaceIndex);
            // When waitTime is positive and nothing was read, the thread sleeps and then returns
            // the same empty or null result without reading again, so the wait only paces the
            // caller's next poll. A wait of zero or less returns at once.
            if (waitTime > 0 && (readArray == null || readArray.length == 0)) {
                //没有数据后进行等待
                try {
                    Thread.sleep(waitTime);
                } catch (Exception e) {
                    // An interruption cuts the sleep short and is only logged; the result read
                    // earlier is still returned.
                    Logger.log(e.getMessage());
                }
            }
            return readArray;
        } else {
            throw new ChipException("this device isn't connected");
        }
    }

    /**
     * 得到当前串口中读数据的大小
     *
     * @param usbDevice      传递的硬件的引用
     * @param interfaceIndex 对应的索引
     * @return 返回当前读数据的大小
     */
    public int getCurrentReadDataLength(@NonNull UsbDevice usbDevice, int interfaceIndex) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            // No index check is done here, same as readData.
            return usbConnection.getCurrentReadDataLength(interfaceIndex);
        } else {
            throw new ChipException("this device isn't connected");
        }
    }

    /**
     * 写一个多数据接收的接口回调
     *
     * @param usbDevice    硬件引用
     * @param dataCallback 数据回调的引用
     */
    public void registerDataCallback(@NonNull UsbDevice usbDevice, IDataCallback dataCallback) throws Exception {
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            // The callback is kept by the connection, not by this manager, so it goes away when
            // the connection is closed or removeDataCallback is called.
            usbConnection.setDataCallback(dataCallback);
            Logger.log("register data callback");
        } else {
            throw new ChipException("the device isn't connected");
        }
    }

    /**
     * 清空对应硬件的callback
     *
     * @param usbDevice 硬件引用
     */
    public void removeDataCallback(@NonNull UsbDevice usbDevice) {
        // Does nothing when the device is not in the map, so passiveDisconnect and disconnect can
        // call it without checking first.
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            // Modem status callbacks are cleared here as well as data callbacks.
            usbConnection.setDataCallback(null);
            // The modem status callback is cleared too, so after this call neither kind of
            // callback fires for the device.
            usbConnection.setModemStatusCallback(null);
            Logger.log("remove data callback");
        }
    }

    /**
     * 判断当前设备是否已经连接
     *
     * @param usbDevice 传递的参数
     * @return 返回当前是否已经连接
     */
    public boolean isConnected(@NonNull UsbDevice usbDevice) {
        // A device with no map entry counts as not connected; otherwise the connection's own state
        // decides.
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection == null) {
            return false;
        }
        return usbConnection.isConnected();
    }

    /**
     * 得到当前已经连接的设备列表
     *
     * @return 返回设备列表
     */
    public ArrayList<UsbDevice> getConnectedDevices() {
        // Returns a copy of the keys, so callers such as close can loop over it while disconnect
        // removes entries from the map.
        ArrayList<UsbDevice> devices = new ArrayList<>(deviceConnections.keySet());
        Logger.log("current connected device count:" + devices.size());
        return devices;
    }

    /**
     * 手动断开所连接的USB虚拟串口
     *
     * @param usbDevice 硬件引用
     */
    public void disconnect(@NonNull UsbDevice usbDevice) {
        Logger.log("disconnect #1" + usbDevice.getDeviceName());

        //移除callback
        removeDataCallback(usbDevice);

        //get serialCount
        int serialCount = 0;
        try {
            // If the device is not connected the exception is printed and serialCount stays 0,
            // which skips the reset loop and goes straight to cleanup.
            serialCount = getSerialCount(usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //复位各串口的DTR、RTS和串口参数
        for (int interfaceIndex = 0; interfaceIndex < serialCount; interfaceIndex++) {
            byte support;
            try {
                // The interface state is read from InterfaceManager's entry for this device, so
                // this loop has to run before removeDevice clears that entry. A failed lookup
                // counts as 0, which means the port is skipped.
                support = InterfaceManager.getInstance().getInterfaceState(usbDevice, interfaceIndex);
            } catch (UartLibException e) {
                Logger.log(e.getMessage());
                support = 0;
            }
            if (support != 0) {
                // Each port is reset inside its own try, so a failure on one port is logged and
                // the loop goes on to the next.
                try {
                    this.setDTR(usbDevice, interfaceIndex, false);
                    this.setRTS(usbDevice, interfaceIndex, false);
                    // Restores 115200 baud, 8 data bits, 1 stop bit and parity 0, with checkValid
                    // false passed through.
                    this.setSerialParameter(usbDevice, interfaceIndex, 115200, 8, 1, 0, false);
                } catch (Exception e) {
                    Logger.log(e.getMessage());
                }
            }
        }

        //清空接口管理器中该设备的数据
        InterfaceManager.getInstance().removeDevice(usbDevice);
        //清除该设备对应的GpioManager数据
        GpioManager.getInstance().removeDevice(usbDevice);

        //关闭且删除通信连接
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        // The connection is closed and removed last, because the reset calls above need it in the
        // map.
        if (usbConnection != null) {
            usbConnection.close();
            deviceConnections.remove(usbDevice);
        }
    }

    /**
     * 关闭所有的连接,并注销广播
     *
     * @param context 上下文的引用
     */
    public void close(@NonNull Context context) {
        //断开设备列表里的所有连接
        final ArrayList<UsbDevice> usbDeviceArrayList = getConnectedDevices();
        // The loop runs over the snapshot from getConnectedDevices, because disconnect removes
        // each device from deviceConnections.
        for (UsbDevice usbDevice : usbDeviceArrayList) {
            disconnect(usbDevice);
        }
        // Runs after all devices are disconnected. Android tracks receivers per Context, so this
        // should be the Application that was given to init.
        unregisterUsbReceiver(context);
    }

    @Override
    public void usbDeviceDetach(UsbDevice device) {
        Logger.log(String.format(Locale.getDefault(), "device %s detach", device.getDeviceName()));

        // Detach events for devices that were never opened end here, and the app listener does not
        // hear about them.
        UsbConnection usbConnection = deviceConnections.get(device);
        if (usbConnection == null) {
            //当前还没有将此设备打开，不继续下一步提示
            return;
        }

        // The device is cleaned up before the listener is called, so by then it is no longer in
        // the connection map.
        passiveDisconnect(device);

        //回调函数
        if (usbStateListener != null) {
            usbStateListener.usbDeviceDetach(device);
        }
    }

    @Override
    public void usbDeviceAttach(UsbDevice device) {
        Logger.log(String.format(Locale.getDefault(), "device %s attach", device.getDeviceName()));

        //不在枚举设备列表里，不予提示
        boolean hasFind = HardwareTable.contains(device.getVendorId(), device.getProductId());
        if (!hasFind) {
            return;
        }

        //回调函数
        if (usbStateListener != null) {
            usbStateListener.usbDeviceAttach(device);
        }
    }

    @Override
    public void usbDevicePermission(UsbDevice device, boolean granted) {
        // Uses the same HardwareTable filter as attach. A granted permission does not open the
        // device; the app must call openDevice itself.
        boolean hasFind = HardwareTable.contains(device.getVendorId(), device.getProductId());
        if (!hasFind) {
            return;
        }

        //回调函数
        if (usbStateListener != null) {
            usbStateListener.usbDevicePermission(device, granted);
        }
    }

    //region GPIO
    /**
     * 查询当前UsbDevice对应的串口是否支持GPIO特性
     *
     * @param usbDevice 设备
     * @return 返回是否支持GPIO操作
     * @throws Exception 返回可能发生的异常
     */
    public boolean isSupportGPIOFeature(UsbDevice usbDevice) throws Exception {
        // Support is reported by the open connection; an unopened device throws UartLibException
        // rather than returning false.
        UsbConnection usbConnection = deviceConnections.get(usbDevice);
        if (usbConnection != null) {
            return usbConnection.isSupportGPIO();
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /**
     * 返回最多可支持的GPIO引脚数目
     *
     * @param usbDevice USB硬件数据结构体
     * @return 返回GPIO硬件引脚数
     */
    public int queryGPIOCount(UsbDevice usbDevice) throws Exception {
        // isSupportGPIOFeature already throws for an unopened device, so the inner else is reached
        // only if the entry disappears between the two lookups. Lack of GPIO support throws a
        // plain Exception.
        if (isSupportGPIOFeature(usbDevice)) {
            UsbConnection usbConnection = deviceConnections.get(usbDevice);
            if (usbConnection != null) {
                return usbConnection.getGPIOCount();
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else {
            throw new Exception("Not support GPIO!");
        }
    }

    /**
     * 查询GPIO引脚对应的状态
     *
     * @param usbDevice USB硬件数据结构体
     * @param pin       GPIO引脚索引
     * @return GPIO引脚的相关状态
     * @throws Exception IO操作可能发生的异常
     */
    public GPIO_Status queryGPIOStatus(UsbDevice usbDevice, int pin) throws Exception {
        if (isSupportGPIOFeature(usbDevice)) {
            UsbConnection usbConnection = deviceConnections.get(usbDevice);
            if (usbConnection != null) {
                // The pin index goes to the connection without a range check here.
                return usbConnection.getGPIOStatus(pin);
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else {
            throw new Exception("Not support GPIO!");
        }
    }

    /**
     * 查询GPIO所有引脚对应的状态
     *
     * @param usbDevice USB硬件数据结构体
     * @return GPIO所有的引脚相关状态
     * @throws Exception IO操作可能发生的异常
     */
    public List<GPIO_Status> queryAllGPIOStatus(UsbDevice usbDevice) throws Exception {
        if (isSupportGPIOFeature(usbDevice)) {
            UsbConnection usbConnection = deviceConnections.get(usbDevice);
            if (usbConnection != null) {
                // Uses the same two-step check as queryGPIOStatus, but asks for the status of
                // every pin in one call.
                return usbConnection.getAllGPIOStatus();
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else {
            throw new Exception("Not support GPIO!");
        }
    }

    /**
     * 根据索引设置对应的bit位是否使能
     *
     * @param usbDevice USB硬件数据结构体
     * @param pin       GPIO引脚索引
     * @param enable    是否使能
     * @param dir       GPIO方向
     * @return 是否设置成功
     */
    public boolean enableGPIO(UsbDevice usbDevice, int pin, boolean enable, GPIO_DIR dir) throws Exception {
        if (isSupportGPIOFeature(usbDevice)) {
            UsbConnection usbConnection = deviceConnections.get(usbDevice);
            if (usbConnection != null) {
                // Pin, enable flag and direction are passed on together; the boolean result comes
                // from the connection.
                return usbConnection.enableGPIO(pin, enable, dir);
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else {
            throw new Exception("Not support GPIO!");
        }
    }

    /**
     * 设置GPIO输出电平
     *
     * @param usbDevice USB硬件数据结构体
     * @param pin       GPIO引脚索引
     * @param value     GPIO引脚电平状态
     * @return 设置是否成功
     * @throws Exception IO操作可能发生的异常
     */
    public boolean setGPIOVal(UsbDevice usbDevice, int pin, GPIO_VALUE value) throws Exception {
        if (isSupportGPIOFeature(usbDevice)) {
            UsbConnection usbConnection = deviceConnections.get(usbDevice);
            if (usbConnection != null) {
                // The output level is set through the same support and connection checks as
                // enableGPIO.
                return usbConnection.setGPIOVal(pin, value);
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else {
            throw new Exception("Not support GPIO!");
        }
    }

    /**
     * 获取GPIO电平
     *
     * @param usbDevice USB硬件数据结构体
     * @param pin       GPIO引脚索引
     * @return GPIO引脚电平状态
     * @throws Exception IO操作可能发生的异常
     */
    public GPIO_VALUE getGPIOVal(UsbDevice usbDevice, int pin) throws Exception {
        if (isSupportGPIOFeature(usbDevice)) {
            UsbConnection usbConnection = deviceConnections.get(usbDevice);
            if (usbConnection != null) {
                // The level is read through the same support and connection checks as setGPIOVal.
                return usbConnection.getGPIOVal(pin);
            } else {
                throw new UartLibException("the usbDevice isn't connected");
            }
        } else {
            throw new Exception("Not support GPIO!");
        }
    }

    //endregion
}
