/*
 * Maps the GPIO registers of a USB serial chip onto a flat pin numbering, with one bit per pin in
 * a 16-bit short. Each public call first resolves the chip type through getChipType, which reads a
 * type register once per UsbDevice and caches the result in chipTypes. CHIP_CH344L and CHIP_CH344Q
 * are handed to Ch344Gpio. The other types use control-transfer reads and writes of three 8-bit
 * register groups, A, B and C. readGpioRegisters folds those group bytes into logical enable,
 * direction and level masks, and writeGpioConfig and writeGpioValue do the reverse: they re-read
 * the raw bytes, patch only the mapped bits and write the groups back. Setters are
 * read-modify-write, so each one depends on a successful register read before anything is written.
 */
package cn.zenmerel.uartlib.gpio;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.base.gpio.GPIO_All_Status;
import cn.zenmerel.uartlib.base.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.base.gpio.GPIO_Status;
import cn.zenmerel.uartlib.base.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.driver.transfer.ControlTransfer;
import cn.zenmerel.uartlib.connection.UsbConnection;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so callers pass the UsbConnection on every call. The only shared state
 * is the chipTypes cache, which every public method consults first.
 */
public class GpioUtil {
/**
 * Read by getChipType with two zero arguments into a 2-byte buffer. Only the second byte of the
 * reply is used to select a ChipType.
 */
static private int CHIP_TYPE_ADDR = 0x5F;      //用于获取芯片类型的寄存器地址
    /**
     * Read into an 8-byte buffer. As the readers below index it, bytes 0 to 2 are the A, B and C
     * direction bytes and bytes 3 to 5 are the A, B and C level bytes. A set direction bit is
     * reported as GPIO_DIR.OUT.
     */
    static private int CHIP_GPIO_IN_DATA_ADDR_CH9101SOP8 = 0xA9;//获取gpio输入/输出模式和状态寄存器地址
    /**
     * Written only by writeGpioValue, with two 16-bit words, one for group A and one for group B.
     * Each word packs the selected-pin byte in its low half and the level byte in its high half.
     */
    static private int CHIP_GPIO_OUT_DATA_ADDR_CH9101SOP8 = 0xAB;    //控制gpio输出状态寄存器地址
    /**
     * Written only by writeGpioConfig, with two words for groups A and B. Each word packs the
     * enable byte low and the direction byte high.
     */
    static private int CHIP_GPIO_IN_DATA_DIR_ADDR_CH9101SOP8 = 0xAA;//设置gpio输入/输出模式寄存器地址
    /**
     * Group C has its own write, which follows the A/B write in both writers. The first word packs
     * the C direction byte low and the C level byte high, and the second word carries the C enable
     * byte.
     */
    static private int CHIP_GPIO_OUT_DATA_BIT_ADDR_CH9101SOP8 = 0xAC;//C组引脚控制寄存器地址
    /**
     * Read into an 8-byte buffer whose bytes 0 to 2 are taken as the A, B and C enable bytes. Any
     * further bytes are ignored.
     */
    static private int CHIP_GPIO_EN_ADDR_CH9101SOP8 = 0xAD;//gpio使能状态寄存器地址

    /**
     * Per-device cache of detected chip types, so the type register is read only once for each
     * UsbDevice object. ConcurrentHashMap allows lookups from several threads but rejects null
     * keys. Entries stay until forgetDevice removes them.
     */
    static private ConcurrentHashMap<UsbDevice, ChipType> chipTypes = new ConcurrentHashMap<>();

    /**
     * 获取芯片是否支持GPIO功能
     */
    static public boolean isGpioSupported(UsbConnection usbConnection) throws GPIOException {
        // A null type means either the type register read failed or its value matched no ChipType.
        ChipType chipType = getChipType(usbConnection);
        if (chipType != null) {
            // Only the valid flag decides the answer. A recognised chip without GPIO support
            // returns false, while an unknown type is reported as an exception below.
            return chipType.valid;
        } else {
            throw new GPIOException("unknown chip detailed type");
        }
    }

    /**
     * 获取芯片GPIO数量
     */
    static public int getGpioCount(UsbConnection usb_connection) throws GPIOException {
        // Unlike isGpioSupported, this method treats a chip without GPIO support as an error. A
        // returned count can therefore serve directly as the exclusive upper bound for gpioNr in
        // the other methods.
        ChipType chipType = getChipType(usb_connection);
        if (chipType != null) {
            if (chipType.valid) {
                return chipType.count;
            } else {
                throw new GPIOException("the library doesn't support gpio of the chip");
            }
        } else {
            throw new GPIOException("failed to obtain chip detailed type");
        }
    }

    /**
     * 获取指定gpio的各种状态
     *
     * @param gpioNr         gpio序号，芯片厂商会对每个脚给一个编号
     * @throws GPIOException 芯片不支持GPIO或者gpio序号无效
     */
    static public GPIO_Status getGpioStatus(UsbConnection usb_connection, int gpioNr) throws GPIOException {
        ChipType chipType = getChipType(usb_connection);
        if (chipType != null) {
            if (chipType.valid) {
                // gpioNr must lie in [0, count): with a count of 6, indexes 0 to 5 pass and 6
                // throws. An in-range index that the chip's table in readGpioRegisters does not
                // map still passes, and it reads back as disabled, IN and LOW because its bits
                // stay zero.
                if (gpioNr >= 0 && gpioNr < chipType.count) {
                    // All pins are read even though only one is needed, because the chip answers
                    // with whole group bytes. The three masks come back already in logical
                    // numbering, so bit gpioNr can be tested directly.
                    GPIO_All_Status status = readGpioRegisters(usb_connection, chipType);
                    short gpioEnable = status.getGPIOEnable();
                    short gpioDir = status.getGPIODir();
                    short gpioVal = status.getGPIOVal();
                    // Each field is a single bit test on a logical mask. With gpioNr 3, pinBit
                    // gives 0x0008, so a direction mask of 0x000C yields OUT because bit 3 is set.
                    boolean gpioEnabled = (gpioEnable & pinBit(gpioNr)) != 0;
                    GPIO_DIR gpioDirection = ((gpioDir & pinBit(gpioNr)) != 0) ? GPIO_DIR.OUT : GPIO_DIR.IN;
                    GPIO_VALUE value = ((gpioVal & pinBit(gpioNr)) != 0) ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
                    // The index is stored in the status as given, so the caller's number and the
                    // reported number always match.
                    return new GPIO_Status(gpioNr, gpioEnabled, gpioDirection, value);
                } else {
                    throw new GPIOException("the gpio index is invalid");
                }
            } else {
                throw new GPIOException("the library doesn't support gpio of the chip");
            }
        } else {
            throw new GPIOException("failed to obtain chip detailed type");
        }
    }

    /**
     * 获取前count个gpio的各种状态
     *
     * @param count          要获取的gpio数量
     * @return 所有gpio状态GPIO_Status的list
     * @throws GPIOException 芯片不支持GPIO或者读取GPIO状态失败
     */
    static public List<GPIO_Status> getAllGpioStatus(UsbConnection usb_connection, int count) throws GPIOException {
        // Follows the same chip checks as getGpioStatus, except that the index range is replaced
        // by the caller's count, which is never compared with chipType.count.
        ChipType chipType = getChipType(usb_connection);
        if (chipType != null) {
            if (chipType.valid) {
                // One register snapshot serves every entry, so all returned statuses describe the
                // same moment.
                GPIO_All_Status status = readGpioRegisters(usb_connection, chipType);
                short gpioEnable = status.getGPIOEnable();
                short gpioDir = status.getGPIODir();
                short gpioVal = status.getGPIOVal();
                // toBinaryString16 prints the masks most significant bit first. A value of 0x0005
                // therefore shows as fifteen characters before the final 101 pattern, which puts
                // logical pin 0 at the right-hand end.
                logMessage("#3 Enable->" + toBinaryString16(gpioEnable));
                logMessage("#3 gpioDir->" + toBinaryString16(gpioDir));
                logMessage("#3 gpioVal->" + toBinaryString16(gpioVal));
                List<GPIO_Status> resultList = new ArrayList<>();
                // A count of zero or less yields an empty list. From index 16 upward pinBit
                // returns 0 after its short cast, so those entries read as disabled, IN and LOW.
                // Index 32 wraps back to bit 0 because int shift counts use only five bits.
                // Entries are added in index order, so a list position equals its gpioNr.
                for (int gpioNr = 0; gpioNr < count; ++gpioNr) {
                    boolean gpioEnabled = (gpioEnable & pinBit(gpioNr)) != 0;
                    GPIO_DIR gpioDirection = ((gpioDir & pinBit(gpioNr)) != 0) ? GPIO_DIR.OUT : GPIO_DIR.IN;
                    GPIO_VALUE value = ((gpioVal & pinBit(gpioNr)) != 0) ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
                    // Each entry is built with the same three bit tests as in getGpioStatus.
                    resultList.add(new GPIO_Status(gpioNr, gpioEnabled, gpioDirection, value));
                }
                return resultList;
            } else {
                throw new GPIOException("the library doesn't support gpio of the chip");
            }
        } else {
            throw new GPIOException("failed to obtain chip detailed type");
        }
    }

    /**
     * Builds logical enable, direction and level masks from the chip's raw group bytes. It reads
     * the enable register and then the direction/level register into one shared buffer, so the
     * enable bytes must be copied out before the second read overwrites them. A failed first read
     * throws an exception about the enable status, and a failed second read throws the more
     * general information message. Any negative length from ControlTransfer counts as failure.
     */
    private static GPIO_All_Status readGpioRegisters(UsbConnection usb_connection, ChipType chipType) throws GPIOException {
        // These two types bypass the group-byte path and are delegated to Ch344Gpio. Every other
        // type, valid or not, continues below.
        if (chipType == ChipType.CHIP_CH344L || chipType == ChipType.CHIP_CH344Q) {
            return Ch344Gpio.getAllStatus(usb_connection);
        } else {
            // Eight bytes covers the six bytes that the direction/level read is indexed for. The
            // same array is reused for both reads.
            byte[] buffer = new byte[8];
            int len;
            //读出ABC三组引脚的使能状态
            len = ControlTransfer.readRegister(usb_connection, CHIP_GPIO_EN_ADDR_CH9101SOP8, 0, 0, buffer);
            // This exception comes before any direction or level data is read, so a caller never
            // gets a partial status.
            if (len < 0) {
                throw new GPIOException("failed to obtain chip GPIO enable status");
            }
            // These bytes are copied now because the next readRegister call refills the same
            // buffer.
            byte ioEnableA = buffer[0];
            byte ioEnableB = buffer[1];
            byte ioEnableC = buffer[2];
            //读出ABC三组引脚的输入/输出模式和状态
            len = ControlTransfer.readRegister(usb_connection, CHIP_GPIO_IN_DATA_ADDR_CH9101SOP8, 0, 0, buffer);
            if (len >= 0) {
                // Bytes 0 to 2 are direction and bytes 3 to 5 are level. This layout is shared
                // with writeGpioConfig, writeGpioValue and getGpioValueMask.
                byte regADir = buffer[0];
                byte regBDir = buffer[1];
                byte regCDir = buffer[2];
                byte regAVal = buffer[3];
                byte regBVal = buffer[4];
                byte regCVal = buffer[5];
                // The masks start at zero. Any logical pin that a chip branch does not map, and
                // every pin of a valid type with no branch below, therefore reports disabled, IN
                // and LOW.
                short allEnable = 0;
                short allDir = 0;
                short allVal = 0;
                // Each chip branch makes three passes with one pin-to-bit table: enable bits, then
                // direction bits, then level bits. If a pin moves in one pass, it must also move
                // in the other two and in the same chip's branch in writeGpioConfig,
                // writeGpioValue and getGpioValueMask. Otherwise reads and writes disagree about
                // which physical bit a GPIO number uses.
                if (chipType == ChipType.CHIP_CH9102X) {
                    /*********************************支持的GPIO代码->GPIO0，GPIO1，GPIO2，GPIO3，GPIO5，GPIO6********************************************/

                    if ((ioEnableB & pinBit(3)) != 0) {
                        /****************GPIO0->B3******************/
                        allEnable |= pinBit(0);

                    }
                    if ((ioEnableB & pinBit(5)) != 0) {
                        /****************GPIO1->B5******************/
                        allEnable |= pinBit(1);
                    }

                    // Example: with ioEnableB 0x8A (raw bits B7, B3 and B1) and C0 clear, B3 sets
                    // logical bit 0, B1 sets bit 2 and B7 sets bit 3, giving allEnable 0x000D. A
                    // byte of 0x8A is negative, but its sign extension only affects bits above 7,
                    // which are never tested here.
                    if ((ioEnableB & pinBit(1)) != 0) {
                        /****************GPIO2->B1******************/
                        allEnable |= pinBit(2);
                    }
                    if ((ioEnableB & pinBit(7)) != 0) {
                        /****************GPIO3->B7******************/
                        allEnable |= pinBit(3);
                    }
                    // Logical bit 4 has no entry for this chip and stays zero. GPIO5 is the only
                    // pin of this chip in group C, which is why ioEnableC is tested.
                    if ((ioEnableC & pinBit(0)) != 0) {
                        /****************GPIO5->C0******************/
                        allEnable |= pinBit(5);
                    }
                    if ((ioEnableB & pinBit(2)) != 0) {
                        /****************GPIO6->B2******************/
                        allEnable |= pinBit(6);
                    }
                    // Direction pass: a set raw direction bit becomes a set logical bit, which the
                    // public getters report as OUT.
                    if ((regBDir & pinBit(3)) != 0) {
                        /****************GPIO0->B3******************/
                        allDir |= pinBit(0);
                    }
                    if ((regBDir & pinBit(5)) != 0) {
                        /****************GPIO1->B5******************/
                        allDir |= pinBit(1);
                    }
                    if ((regBDir & pinBit(1)) != 0) {
                        /****************GPIO2->B1******************/
                        allDir |= pinBit(2);
                    }
                    if ((regBDir & pinBit(7)) != 0) {
                        /****************GPIO3->B7******************/
                        allDir |= pinBit(3);
                    }
                    if ((regCDir & pinBit(0)) != 0) {
                        /****************GPIO5->C0******************/
                        allDir |= pinBit(5);
                    }
                    if ((regBDir & pinBit(2)) != 0) {
                        /****************GPIO6->B2******************/
                        allDir |= pinBit(6);
                    }
                    // Level pass: level bits are copied for every mapped pin whatever its
                    // direction, so pins in input mode also carry a level bit.
                    if ((regBVal & pinBit(3)) != 0) {
                        /****************GPIO0->B3******************/
                        allVal |= pinBit(0);
                    }
                    if ((regBVal & pinBit(5)) != 0) {
                        /****************GPIO1->B5******************/
                        allVal |= pinBit(1);
                    }
                    if ((regBVal & pinBit(1)) != 0) {
                        /****************GPIO2->B1******************/
                        allVal |= pinBit(2);
                    }
                    if ((regBVal & pinBit(7)) != 0) {
                        /****************GPIO3->B7******************/
                        allVal |= pinBit(3);
                    }
                    if ((regCVal & pinBit(0)) != 0) {
                        /****************GPIO5->C0******************/
                        allVal |= pinBit(5);
                    }
                    if ((regBVal & pinBit(2)) != 0) {
                        /****************GPIO6->B2******************/
                        allVal |= pinBit(6);
                    }
                } else if (chipType == ChipType.CHIP_CH9102F) {
                    /***********************CH9102F代码->GPIO0,1，2，3，4**********************************/
                    if ((ioEnableB & pinBit(1)) != 0) {
                        /****************GPIO0->B1******************/
                        allEnable |= pinBit(0);
                    }
                    // All five pins of this chip are in group B, so the A and C bytes are never
                    // consulted in this branch.
                    if ((ioEnableB & pinBit(7)) != 0) {
                        /****************GPIO1->B7******************/
                        allEnable |= pinBit(1);
                    }
                    if ((ioEnableB & pinBit(4)) != 0) {
                        /****************GPIO2->B4******************/
                        allEnable |= pinBit(2);
                    }

                    if ((ioEnableB & pinBit(6)) != 0) {
                        /****************GPIO3->B6******************/
                        allEnable |= pinBit(3);
                    }
                    if ((ioEnableB & pinBit(3)) != 0) {
                        /****************GPIO4->B3******************/
                        allEnable |= pinBit(4);
                    }
                    // Logical order differs from raw order. For example, a raw B direction byte of
                    // 0x0A (B1 and B3) becomes logical 0x0011, because B1 is GPIO0 and B3 is
                    // GPIO4.
                    if ((regBDir & pinBit(1)) != 0) {
                        /****************GPIO0->B1******************/
                        allDir |= pinBit(0);
                    }
                    if ((regBDir & pinBit(7)) != 0) {
                        /****************GPIO1->B7******************/
                        allDir |= pinBit(1);
                    }
                    if ((regBDir & pinBit(4)) != 0) {
                        /****************GPIO2->B4******************/
                        allDir |= pinBit(2);
                    }
                    if ((regBDir & pinBit(6)) != 0) {
                        /****************GPIO3->B6******************/
                        allDir |= pinBit(3);
                    }
                    if ((regBDir & pinBit(3)) != 0) {
                        /****************GPIO4->B3******************/
                        allDir |= pinBit(4);
                    }
                    if ((regBVal & pinBit(1)) != 0) {
                        /****************GPIO0->B1******************/
                        allVal |= pinBit(0);
                    }
                    if ((regBVal & pinBit(7)) != 0) {
                        /****************GPIO1->B7******************/
                        allVal |= pinBit(1);
                    }
                    if ((regBVal & pinBit(4)) != 0) {
                        /****************GPIO2->B4******************/
                        allVal |= pinBit(2);
                    }
                    if ((regBVal & pinBit(6)) != 0) {
                        /****************GPIO3->B6******************/
                        allVal |= pinBit(3);
                    }

                    if ((regBVal & pinBit(3)) != 0) {
                        /****************GPIO4->B3******************/
                        allVal |= pinBit(4);
                    }

                } else if (chipType == ChipType.CHIP_CH9103M) {
                    /***************************CH9103M->GPIO0，GPIO1，GPIO2，GPIO3，GPIO4，GPIO5，GPIO6，GPIO7，GPIO8，GPIO9，GPIO10，GPIO11**************************************************/
                    if ((ioEnableA & pinBit(3)) != 0) {
                        /****************GPIO0->A3******************/
                        allEnable |= pinBit(0);
                    }
                    // This table covers logical bits 0 to 11 across groups A, B and C. Bits 8 to
                    // 11 need the upper byte of the short masks, which a single byte could not
                    // hold.
                    if ((ioEnableA & pinBit(2)) != 0) {
                        /****************GPIO1->A2******************/
                        allEnable |= pinBit(1);
                    }
                    if ((ioEnableC & pinBit(2)) != 0) {
                        /****************GPIO2->C2******************/
                        allEnable |= pinBit(2);
                    }
                    if ((ioEnableB & pinBit(6)) != 0) {
                        /****************GPIO3->B6******************/
                        allEnable |= pinBit(3);
                    }
                    if ((ioEnableA & pinBit(0)) != 0) {
                        /****************GPIO4->A0******************/
                        allEnable |= pinBit(4);
                    }
                    if ((ioEnableA & pinBit(6)) != 0) {
                        /****************GPIO5->A6******************/
                        allEnable |= pinBit(5);
                    }
                    if ((ioEnableB & pinBit(3)) != 0) {
                        /****************GPIO6->B3******************/
                        allEnable |= pinBit(6);
                    }
                    if ((ioEnableB & pinBit(5)) != 0) {
                        /****************GPIO7->B5******************/
                        allEnable |= pinBit(7);
                    }
                    // C0 is also the raw bit that GPIO5 uses in the CHIP_CH9102X table. Tables are
                    // per chip, so the same raw bit can mean a different logical number on another
                    // type.
                    if ((ioEnableC & pinBit(0)) != 0) {
                        /****************GPIO8->C0******************/
                        allEnable |= pinBit(8);
                    }
                    if ((ioEnableB & pinBit(2)) != 0) {
                        /****************GPIO9->B2******************/
                        allEnable |= pinBit(9);
                    }
                    if ((ioEnableA & pinBit(5)) != 0) {
                        /****************GPIO10->A5******************/
                        allEnable |= pinBit(10);
                    }
                    if ((ioEnableB & pinBit(4)) != 0) {
                        /****************GPIO11->B4******************/
                        allEnable |= pinBit(11);
                    }
                    // The direction pass repeats the enable table in the same order, reading
                    // regADir, regBDir and regCDir instead of the enable bytes.
                    if ((regADir & pinBit(3)) != 0) {
                        /****************GPIO0->A3******************/
                        allDir |= pinBit(0);
                    }
                    if ((regADir & pinBit(2)) != 0) {
                        /****************GPIO1->A2******************/
                        allDir |= pinBit(1);
                    }
                    if ((regCDir & pinBit(2)) != 0) {
                        /****************GPIO2->C2******************/
                        allDir |= pinBit(2);
                    }
                    if ((regBDir & pinBit(6)) != 0) {
                        /****************GPIO3->B6******************/
                        allDir |= pinBit(3);
                    }
                    if ((regADir & pinBit(0)) != 0) {
                        /****************GPIO4->A0******************/
                        allDir |= pinBit(4);
                    }
                    if ((regADir & pinBit(6)) != 0) {
                        /****************GPIO5->A6******************/
                        allDir |= pinBit(5);
                    }
                    if ((regBDir & pinBit(3)) != 0) {
                        /****************GPIO6->B3******************/
                        allDir |= pinBit(6);
                    }
                    if ((regBDir & pinBit(5)) != 0) {
                        /****************GPIO7->B5******************/
                        allDir |= pinBit(7);
                    }
                    if ((regCDir & pinBit(0)) != 0) {
                        /****************GPIO8->C0******************/
                        allDir |= pinBit(8);
                    }
                    if ((regBDir & pinBit(2)) != 0) {
                        /****************GPIO9->B2******************/
                        allDir |= pinBit(9);
                    }
                    if ((regADir & pinBit(5)) != 0) {
                        /****************GPIO10->A5******************/
                        allDir |= pinBit(10);
                    }
                    if ((regBDir & pinBit(4)) != 0) {
                        /****************GPIO11->B4******************/
                        allDir |= pinBit(11);
                    }
                    // The level pass uses the same table again, with the level bytes taken from
                    // buffer positions 3 to 5.
                    if ((regAVal & pinBit(3)) != 0) {
                        /****************GPIO0->A3******************/
                        allVal |= pinBit(0);
                    }
                    if ((regAVal & pinBit(2)) != 0) {
                        /****************GPIO1->A2******************/
                        allVal |= pinBit(1);
                    }
                    if ((regCVal & pinBit(2)) != 0) {
                        /****************GPIO2->C2******************/
                        allVal |= pinBit(2);
                    }
                    if ((regBVal & pinBit(6)) != 0) {
                        /****************GPIO3->B6******************/
                        allVal |= pinBit(3);
                    }
                    if ((regAVal & pinBit(0)) != 0) {
                        /****************GPIO4->A0******************/
                        allVal |= pinBit(4);
                    }
                    if ((regAVal & pinBit(6)) != 0) {
                        /****************GPIO5->A6******************/
                        allVal |= pinBit(5);
                    }
                    if ((regBVal & pinBit(3)) != 0) {
                        /****************GPIO6->B3******************/
                        allVal |= pinBit(6);
                    }
                    if ((regBVal & pinBit(5)) != 0) {
                        /****************GPIO7->B5******************/
                        allVal |= pinBit(7);
                    }
                    if ((regCVal & pinBit(0)) != 0) {
                        /****************GPIO8->C0******************/
                        allVal |= pinBit(8);
                    }
                    if ((regBVal & pinBit(2)) != 0) {
                        /****************GPIO9->B2******************/
                        allVal |= pinBit(9);
                    }
                    if ((regAVal & pinBit(5)) != 0) {
                        /****************GPIO10->A5******************/
                        allVal |= pinBit(10);
                    }
                    if ((regBVal & pinBit(4)) != 0) {
                        /****************GPIO11->B4******************/
                        allVal |= pinBit(11);
                    }
                } else if (chipType == ChipType.CHIP_CH9101UH) {
                    /***********************CH9101UH -> GPIO0，GPIO1，GPIO2，GPIO3，GPIO4，GPIO6************************************/
                    if ((ioEnableC & pinBit(2)) != 0) {
                        /****************GPIO0->C2******************/
                        allEnable |= pinBit(0);
                    }
                    // Logical bit 5 has no entry for this chip, while bit 6 is mapped to B4. Index
                    // 5 therefore always reads as disabled, IN and LOW for this type.
                    if ((ioEnableC & pinBit(3)) != 0) {
                        /****************GPIO1->C3******************/
                        allEnable |= pinBit(1);
                    }
                    if ((ioEnableA & pinBit(3)) != 0) {
                        /****************GPIO2->A3******************/
                        allEnable |= pinBit(2);
                    }
                    if ((ioEnableA & pinBit(2)) != 0) {
                        /****************GPIO3->A2******************/
                        allEnable |= pinBit(3);
                    }
                    if ((ioEnableA & pinBit(5)) != 0) {
                        /****************GPIO4->A5******************/
                        allEnable |= pinBit(4);
                    }
                    if ((ioEnableB & pinBit(4)) != 0) {
                        /****************GPIO6->B4******************/
                        allEnable |= pinBit(6);
                    }
                    // The direction pass mirrors the enable table above, including the gap at
                    // logical bit 5.
                    if ((regCDir & pinBit(2)) != 0) {
                        /****************GPIO0->C2******************/
                        allDir |= pinBit(0);
                    }
                    if ((regCDir & pinBit(3)) != 0) {
                        /****************GPIO1->C3******************/
                        allDir |= pinBit(1);
                    }
                    if ((regADir & pinBit(3)) != 0) {
                        /****************GPIO2->A3******************/
                        allDir |= pinBit(2);
                    }
                    if ((regADir & pinBit(2)) != 0) {
                        /****************GPIO3->A2******************/
                        allDir |= pinBit(3);
                    }
                    if ((regADir & pinBit(5)) != 0) {
                        /****************GPIO4->A5******************/
                        allDir |= pinBit(4);
                    }
                    if ((regBDir & pinBit(4)) != 0) {
                        /****************GPIO6->B4******************/
                        allDir |= pinBit(6);
                    }
                    // The level pass mirrors the same table, so all three masks agree on which
                    // logical bits exist for this chip.
                    if ((regCVal & pinBit(2)) != 0) {
                        /****************GPIO0->C2******************/
                        allVal |= pinBit(0);
                    }
                    if ((regCVal & pinBit(3)) != 0) {
                        /****************GPIO1->C3******************/
                        allVal |= pinBit(1);
                    }
                    if ((regAVal & pinBit(3)) != 0) {
                        /****************GPIO2->A3******************/
                        allVal |= pinBit(2);
                    }
                    if ((regAVal & pinBit(2)) != 0) {
                        /****************GPIO3->A2******************/
                        allVal |= pinBit(3);
                    }
                    if ((regAVal & pinBit(5)) != 0) {
                        /****************GPIO4->A5******************/
                        allVal |= pinBit(4);
                    }
                    if ((regBVal & pinBit(4)) != 0) {
                        /****************GPIO6->B4******************/
                        allVal |= pinBit(6);
                    }
                }
                // Reached only after both reads succeed. The returned object carries the three
                // logical masks, which callers decode with pinBit.
                return new GPIO_All_Status(allEnable, allDir, allVal);
            } else {
                // A failed direction/level read is reported here, after the enable read has
                // already succeeded.
                throw new GPIOException("failed to obtain chip GPIO information");
            }
        }
    }


    /**
     * 设置指定gpio的使能状态和输入输出模式
     *
     * @param gpioNr         gpio序号，芯片厂商会对每个脚给一个编号
     * @param enable         是否启用gpio
     * @param inOut          gpio输入输出模式
     * @return true: setting gpio parameters succeeded
     * false: setting gpio parameters failed
     * @throws GPIOException 芯片不支持GPIO，或者其他因素导致GPIO操作失败
     */
    static public boolean setGpioConfig(UsbConnection usb_connection, int gpioNr, boolean enable, @NonNull GPIO_DIR inOut) throws GPIOException {
        ChipType chipType = getChipType(usb_connection);
        if (chipType != null) {
            if (chipType.valid) {
                // The range check happens before the CH344 split, so both paths reject an index
                // outside [0, count) with the same exception.
                if (gpioNr >= 0 && gpioNr < chipType.count) {
                    if (chipType == ChipType.CHIP_CH344L || chipType == ChipType.CHIP_CH344Q) {
                        // For CH344 types the whole operation, including its result and any
                        // failure, comes from Ch344Gpio.
                        return Ch344Gpio.setConfig(usb_connection, gpioNr, enable, inOut);
                    } else {
                        // Read-modify-write: the current logical masks are fetched first, so that
                        // only bit gpioNr changes and every other mapped pin keeps its enable and
                        // direction when writeGpioConfig rewrites them all. A failed read here
                        // throws, whereas failures inside writeGpioConfig come back as false.
                        GPIO_All_Status status = readGpioRegisters(usb_connection, chipType);
                        short gpioEnable = status.getGPIOEnable();
                        short gpioDir = status.getGPIODir();
                        short gpioVal = status.getGPIOVal();
                        logMessage("#1 Enable->" + toBinaryString16(gpioEnable));
                        logMessage("#1 gpioDir->" + toBinaryString16(gpioDir));
                        logMessage("#1 gpioVal->" + toBinaryString16(gpioVal));
                        // Example: gpioNr 2 with enable true and OUT, starting from enable 0x0001
                        // and direction 0x0000, gives enable 0x0005 and direction 0x0004.
                        // Disabling instead ANDs with ~0x0004, which clears only bit 2.
                        if (enable) {
                            gpioEnable |= pinBit(gpioNr);
                        } else {
                            gpioEnable &= ~(pinBit(gpioNr));
                        }
                        // The logical direction bit is updated even when the pin is being
                        // disabled. writeGpioConfig copies direction only for enabled pins, so a
                        // disabled pin's raw direction bit stays as it was read.
                        if (inOut == GPIO_DIR.OUT) {
                            gpioDir |= pinBit(gpioNr);
                        } else {
                            gpioDir &= ~(pinBit(gpioNr));
                        }
                        logMessage("#2 Enable->" + toBinaryString16(gpioEnable));
                        logMessage("#2 gpioDir->" + toBinaryString16(gpioDir));
                        logMessage("#2 gpioVal->" + toBinaryString16(gpioVal));
                        // The level mask is not passed on. Configuration writes send the raw level
                        // bytes back exactly as they were read.
                        return writeGpioConfig(usb_connection, chipType, gpioEnable, gpioDir);
                    }
                } else {
                    throw new GPIOException("the gpio index is invalid");
                }
            } else {
                throw new GPIOException("the library doesn't support gpio of the chip");
            }
        } else {
            throw new GPIOException("failed to obtain chip detailed type");
        }
    }

    /**
     * Maps the logical enable and direction masks back onto the raw A, B and C bytes. It starts
     * from a fresh raw read, so bits of unmapped pins and all level bytes are written back
     * unchanged. For each mapped pin it sets or clears the enable bit and, only when the pin is
     * enabled, copies the direction bit. A failed read or write returns false instead of throwing.
     */
    private static boolean writeGpioConfig(UsbConnection usb_connection, ChipType chipType, short gpioEnable, short gpioDir) throws GPIOException {
        byte[] buffer = new byte[8];
        int len;
        //读出ABC三组GPIO引脚的使能状态
        len = ControlTransfer.readRegister(usb_connection, CHIP_GPIO_EN_ADDR_CH9101SOP8, 0, 0, buffer);
        if (len < 0) {
            return false;
        }

        byte ioEnableA = buffer[0];
        byte ioEnableB = buffer[1];
        byte ioEnableC = buffer[2];
        //读出ABC三组GPIO引脚的输入/输出模式和状态
        len = ControlTransfer.readRegister(usb_connection, CHIP_GPIO_IN_DATA_ADDR_CH9101SOP8, 0, 0, buffer);
        if (len < 0) {
            return false;
        }
        // The level bytes are read here only so they can be resent in the group C write and
        // logged.
        byte regADir = buffer[0];
        byte regBDir = buffer[1];
        byte regCDir = buffer[2];
        byte regAVal = buffer[3];
        byte regBVal = buffer[4];
        byte regCVal = buffer[5];
        logMessage("#4 enableA->" + toBinaryString8(ioEnableA));
        logMessage("#4 enableB->" + toBinaryString8(ioEnableB));
        logMessage("#4 enableC->" + toBinaryString8(ioEnableC));
        logMessage("#4 dirA->" + toBinaryString8(regADir));
        logMessage("#4 dirB->" + toBinaryString8(regBDir));
        logMessage("#4 dirC->" + toBinaryString8(regCDir));
        logMessage("#4 valA->" + toBinaryString8(regAVal));
        logMessage("#4 valB->" + toBinaryString8(regBVal));
        logMessage("#4 valC->" + toBinaryString8(regCVal));
        // Each branch must mirror the same chip's table in readGpioRegisters. A mismatch would
        // write one physical bit while a later read reports another.
        if (chipType == ChipType.CHIP_CH9102X) {
            /********************************************CH9102X**********************************************************/
            if ((gpioEnable & pinBit(0)) != 0) {
                /***************GPIO0->B3***************/
                ioEnableB |= pinBit(3);
                // Direction is touched only inside the enabled case. Disabling a pin clears its
                // enable bit and leaves its raw direction bit unchanged.
                if ((gpioDir & pinBit(0)) != 0) {
                    regBDir |= pinBit(3);
                } else {
                    regBDir &= ~pinBit(3);
                }
            } else {
                ioEnableB &= ~pinBit(3);
            }
            if ((gpioEnable & pinBit(1)) != 0) {
                /***************GPIO1->B5***************/
                ioEnableB |= pinBit(5);
                if ((gpioDir & pinBit(1)) != 0) {
                    regBDir |= pinBit(5);
                } else {
                    regBDir &= ~pinBit(5);
                }
            } else {
                ioEnableB &= ~pinBit(5);
            }
            if ((gpioEnable & pinBit(2)) != 0) {
                /***************GPIO2->B1***************/
                ioEnableB |= pinBit(1);
                if ((gpioDir & pinBit(2)) != 0) {
                    regBDir |= pinBit(1);
                } else {
                    regBDir &= ~pinBit(1);
                }
            } else {
                ioEnableB &= ~pinBit(1);
            }
            // Compound assignments such as |= narrow the int result back to byte implicitly.
            // pinBit(7), which is 0x0080, therefore lands on the byte's sign bit without an
            // explicit cast.
            if ((gpioEnable & pinBit(3)) != 0) {
                /***************GPIO3->B7***************/
                ioEnableB |= pinBit(7);
                if ((gpioDir & pinBit(3)) != 0) {
                    regBDir |= pinBit(7);
                } else {
                    regBDir &= ~pinBit(7);
                }
            } else {
                ioEnableB &= ~pinBit(7);
            }

            // GPIO5 is the only pin of this chip in group C, so it is the only change for this
            // type that travels in the second, group C write below.
            if ((gpioEnable & pinBit(5)) != 0) {
                /***************GPIO5->C0***************/
                ioEnableC |= pinBit(0);
                if ((gpioDir & pinBit(5)) != 0) {
                    regCDir |= pinBit(0);
                } else {
                    regCDir &= ~pinBit(0);
                }
            } else {
                ioEnableC &= ~pinBit(0);
            }

            if ((gpioEnable & pinBit(6)) != 0) {
                /***************GPIO6->B2***************/
                ioEnableB |= pinBit(2);
                if ((gpioDir & pinBit(6)) != 0) {
                    regBDir |= pinBit(2);
                } else {
                    regBDir &= ~pinBit(2);
                }
            } else {
                ioEnableB &= ~pinBit(2);
            }
        } else if (chipType == ChipType.CHIP_CH9102F) {
            /********************************************CH9102F**********************************************************/
            if ((gpioEnable & pinBit(0)) != 0) {
                /***************GPIO0->B1***************/
                ioEnableB |= pinBit(1);
                if ((gpioDir & pinBit(0)) != 0) {
                    regBDir |= pinBit(1);
                } else {
                    regBDir &= ~pinBit(1);
                }
            } else {
                ioEnableB &= ~pinBit(1);
            }

            // With every pin in group B, the A and C bytes pass through this branch exactly as
            // they were read.
            if ((gpioEnable & pinBit(1)) != 0) {
                /***************GPIO1->B7***************/
                ioEnableB |= pinBit(7);
                if ((gpioDir & pinBit(1)) != 0) {
                    regBDir |= pinBit(7);
                } else {
                    regBDir &= ~pinBit(7);
                }
            } else {
                ioEnableB &= ~pinBit(7);
            }

            if ((gpioEnable & pinBit(2)) != 0) {
                /***************GPIO2->B4***************/
                ioEnableB |= pinBit(4);
                if ((gpioDir & pinBit(2)) != 0) {
                    regBDir |= pinBit(4);
                } else {
                    regBDir &= ~pinBit(4);
                }
            } else {
                ioEnableB &= ~pinBit(4);
            }

            if ((gpioEnable & pinBit(3)) != 0) {
                /***************GPIO3->B6***************/
                ioEnableB |= pinBit(6);
                if ((gpioDir & pinBit(3)) != 0) {
                    regBDir |= pinBit(6);
                } else {
                    regBDir &= ~pinBit(6);
                }
            } else {
                ioEnableB &= ~pinBit(6);
            }

            // Raw bit B3 is logical bit 4 here but logical bit 0 on CHIP_CH9102X. Only the chip
            // branch decides the mapping.
            if ((gpioEnable & pinBit(4)) != 0) {
                /***************GPIO4->B3***************/
                ioEnableB |= pinBit(3);
                if ((gpioDir & pinBit(4)) != 0) {
                    regBDir |= pinBit(3);
                } else {
                    regBDir &= ~pinBit(3);
                }
            } else {
                ioEnableB &= ~pinBit(3);
            }
        } else if (chipType == ChipType.CHIP_CH9103M) {
            // Twelve pins spread over all three groups. Logical bits 8 to 11 are tested in the
            // upper byte of the short masks.
            if ((gpioEnable & pinBit(0)) != 0) {
                /***************GPIO0->A3***************/
                ioEnableA |= pinBit(3);
                if ((gpioDir & pinBit(0)) != 0) {
                    regADir |= pinBit(3);
                } else {
                    regADir &= ~pinBit(3);
                }
            } else {
                ioEnableA &= ~pinBit(3);
            }

            if ((gpioEnable & pinBit(1)) != 0) {
                /***************GPIO1->A2***************/
                ioEnableA |= pinBit(2);
                if ((gpioDir & pinBit(1)) != 0) {
                    regADir |= pinBit(2);
                } else {
                    regADir &= ~pinBit(2);
                }
            } else {
                ioEnableA &= ~pinBit(2);
            }

            /***************GPIO2->C2***************/
            if ((gpioEnable & pinBit(2)) != 0) {
                // This is a group C change, so it reaches the chip through the second write below,
                // not the A/B write.
                ioEnableC |= pinBit(2);
                if ((gpioDir & pinBit(2)) != 0) {
                    regCDir |= pinBit(2);
                } else {
                    regCDir &= ~pinBit(2);
                }
            } else {
                ioEnableC &= ~pinBit(2);
            }

            /***************GPIO3->B6***************/
            if ((gpioEnable & pinBit(3)) != 0) {
                ioEnableB |= pinBit(6);
                if ((gpioDir & pinBit(3)) != 0) {
                    regBDir |= pinBit(6);
                } else {
                    regBDir &= ~pinBit(6);
                }
            } else {
                ioEnableB &= ~pinBit(6);
            }

            /***************GPIO4->A0***************/
            if ((gpioEnable & pinBit(4)) != 0) {
                ioEnableA |= pinBit(0);
                if ((gpioDir & pinBit(4)) != 0) {
                    regADir |= pinBit(0);
                } else {
                    regADir &= ~pinBit(0);
                }
            } else {
                ioEnableA &= ~pinBit(0);
            }

            /***************GPIO5->A6***************/
            if ((gpioEnable & pinBit(5)) != 0) {
                ioEnableA |= pinBit(6);
                if ((gpioDir & pinBit(5)) != 0) {
                    regADir |= pinBit(6);
                } else {
                    regADir &= ~pinBit(6);
                }
            } else {
                ioEnableA &= ~pinBit(6);
            }

            /***************GPIO6->B3***************/
            if ((gpioEnable & pinBit(6)) != 0) {
                ioEnableB |= pinBit(3);
                if ((gpioDir & pinBit(6)) != 0) {
                    regBDir |= pinBit(3);
                } else {
                    regBDir &= ~pinBit(3);
                }
            } else {
                ioEnableB &= ~pinBit(3);
            }

            /***************GPIO7->B5***************/
            if ((gpioEnable & pinBit(7)) != 0) {
                ioEnableB |= pinBit(5);
                if ((gpioDir & pinBit(7)) != 0) {
                    regBDir |= pinBit(5);
                } else {
                    regBDir &= ~pinBit(5);
                }
            } else {
                ioEnableB &= ~pinBit(5);
            }

            /***************GPIO8->C0***************/
            if ((gpioEnable & pinBit(8)) != 0) {
                // GPIO8 is the second group C pin of this chip, together with GPIO2 on C2.
                ioEnableC |= pinBit(0);
                if ((gpioDir & pinBit(8)) != 0) {
                    regCDir |= pinBit(0);
                } else {
                    regCDir &= ~pinBit(0);
                }
            } else {
                ioEnableC &= ~pinBit(0);
            }

            /***************GPIO9->B2***************/
            if ((gpioEnable & pinBit(9)) != 0) {
                ioEnableB |= pinBit(2);
                if ((gpioDir & pinBit(9)) != 0) {
                    regBDir |= pinBit(2);
                } else {
                    regBDir &= ~pinBit(2);
                }
            } else {
                ioEnableB &= ~pinBit(2);
            }

            /***************GPIO10->A5***************/
            if ((gpioEnable & pinBit(10)) != 0) {
                ioEnableA |= pinBit(5);
                if ((gpioDir & pinBit(10)) != 0) {
                    regADir |= pinBit(5);
                } else {
                    regADir &= ~pinBit(5);
                }
            } else {
                ioEnableA &= ~pinBit(5);
            }

            /***************GPIO11->B4***************/
            if ((gpioEnable & pinBit(11)) != 0) {
                ioEnableB |= pinBit(4);
                if ((gpioDir & pinBit(11)) != 0) {
                    regBDir |= pinBit(4);
                } else {
                    regBDir &= ~pinBit(4);
                }
            } else {
                ioEnableB &= ~pinBit(4);
            }
        } else if (chipType == ChipType.CHIP_CH9101UH) {
            // Logical bit 5 has no entry, matching the read table. Enabling index 5 through
            // setGpioConfig therefore changes no raw bit for this type.
            if ((gpioEnable & pinBit(0)) != 0) {
                /***************GPIO0->C2***************/
                ioEnableC |= pinBit(2);
                if ((gpioDir & pinBit(0)) != 0) {
                    regCDir |= pinBit(2);
                } else {
                    regCDir &= ~pinBit(2);
                }
            } else {
                ioEnableC &= ~pinBit(2);
            }
            if ((gpioEnable & pinBit(1)) != 0) {
                /***************GPIO1->C3***************/
                ioEnableC |= pinBit(3);
                if ((gpioDir & pinBit(1)) != 0) {
                    regCDir |= pinBit(3);
                } else {
                    regCDir &= ~pinBit(3);
                }
            } else {
                ioEnableC &= ~pinBit(3);
            }
            if ((gpioEnable & pinBit(2)) != 0) {
                /***************GPIO2->A3***************/
                ioEnableA |= pinBit(3);
                if ((gpioDir & pinBit(2)) != 0) {
                    regADir |= pinBit(3);
                } else {
                    regADir &= ~pinBit(3);
                }
            } else {
                ioEnableA &= ~pinBit(3);
            }
            if ((gpioEnable & pinBit(3)) != 0) {
                /***************GPIO3->A2***************/
                ioEnableA |= pinBit(2);
                if ((gpioDir & pinBit(3)) != 0) {
                    regADir |= pinBit(2);
                } else {
                    regADir &= ~pinBit(2);
                }
            } else {
                ioEnableA &= ~pinBit(2);
            }
            if ((gpioEnable & pinBit(4)) != 0) {
                /***************GPIO4->A5***************/
                ioEnableA |= pinBit(5);
                if ((gpioDir & pinBit(4)) != 0) {
                    regADir |= pinBit(5);
                } else {
                    regADir &= ~pinBit(5);
                }
            } else {
                ioEnableA &= ~pinBit(5);
            }
            if ((gpioEnable & pinBit(6)) != 0) {
                /***************GPIO6->B4***************/
                ioEnableB |= pinBit(4);
                if ((gpioDir & pinBit(6)) != 0) {
                    regBDir |= pinBit(4);
                } else {
                    regBDir &= ~pinBit(4);
                }
            } else {
                ioEnableB &= ~pinBit(4);
            }
        }
        // These log lines print the patched bytes for comparison with the pre-patch set above.
        // toBinaryString8 prints each byte most significant bit first.
        logMessage("#5 enableA->" + toBinaryString8(ioEnableA));
        logMessage("#5 enableB->" + toBinaryString8(ioEnableB));
        logMessage("#5 enableC->" + toBinaryString8(ioEnableC));
        logMessage("#5 dirA->" + toBinaryString8(regADir));
        logMessage("#5 dirB->" + toBinaryString8(regBDir));
        logMessage("#5 dirC->" + toBinaryString8(regCDir));
        logMessage("#5 valA->" + toBinaryString8(regAVal));
        logMessage("#5 valB->" + toBinaryString8(regBVal));
        logMessage("#5 valC->" + toBinaryString8(regCVal));

        // Groups A and B go in one write, each word packing the enable byte low and the direction
        // byte high. The & 0xFF masks stop sign extension, because a byte of 0x80 would otherwise
        // widen to 0xFFFFFF80 and spill into the high byte. Example: ioEnableA 0x09 with regADir
        // 0x08 gives 0x0809. Shift binds tighter than |, so the packing needs no extra
        // parentheses.
        len = ControlTransfer.writeRegister(usb_connection, CHIP_GPIO_IN_DATA_DIR_ADDR_CH9101SOP8,
                (ioEnableA & 0xFF) | (regADir & 0xFF) << 8,
                (ioEnableB & 0xFF) | (regBDir & 0xFF) << 8,
                2000);
        // If this write fails, the group C write is skipped. If the next write fails instead,
        // groups A and B have already changed, so a false result can mean a partial update.
        if (len < 0) {
            return false;
        }
        // Group C packs direction low and level high in the first word and carries its enable byte
        // in the second. The level byte read earlier is therefore written back as it was.
        len = ControlTransfer.writeRegister(usb_connection, CHIP_GPIO_OUT_DATA_BIT_ADDR_CH9101SOP8,
                (regCDir & 0xFF) | (regCVal & 0xFF) << 8, (ioEnableC & 0xFF),
                2000);
        if (len < 0) {
            return false;
        }
        // True means both transfers reported a non-negative length. It does not mean that any
        // pin's bits actually changed.
        return true;
    }

    /**
     * 设置指定gpio的输出高低电平状态
     *
     * @param gpioNr         gpio序号，芯片厂商会对每个脚给一个编号
     * @param value          gpio输出电平
     * @return true: setting gpio parameters succeeded
     * false: setting gpio parameters failed
     * @throws GPIOException 芯片不支持GPIO，或者其他因素导致GPIO操作失败
     */
    static public boolean setGpioValue(UsbConnection usb_connection, int gpioNr, @NonNull GPIO_VALUE value) throws GPIOException {
        ChipType chipType = getChipType(usb_connection);
        if (chipType != null) {
            if (chipType.valid) {
                if (gpioNr >= 0 && gpioNr < chipType.count) {
                    if (chipType == ChipType.CHIP_CH344L || chipType == ChipType.CHIP_CH344Q) {
                        return Ch344Gpio.setValue(usb_connection, gpioNr, value);
                    } else {
                        // Enable and direction come from a fresh read, so the pin must already
                        // have been enabled and set to OUT, for example through setGpioConfig.
                        // Enable is checked first, so a pin that is both disabled and an input
                        // gets the not-enabled message.
                        GPIO_All_Status status = readGpioRegisters(usb_connection, chipType);
                        short gpioEnable = status.getGPIOEnable();
                        short gpioDir = status.getGPIODir();
                        short gpioVal = status.getGPIOVal();
                        if ((gpioEnable & pinBit(gpioNr)) != 0) {
                            if ((gpioDir & pinBit(gpioNr)) != 0) {
                                // gpioBit is taken before any change and names the single pin to
                                // drive. writeGpioValue uses it as a filter, so only that pin's
                                // raw bit is selected for writing.
                                short gpioBit = pinBit(gpioNr);
                                // Only bit gpioNr of gpioVal matters downstream, because gpioBit
                                // masks out every other pin. The other level bits just carry the
                                // values that were read.
                                if (value == GPIO_VALUE.HIGH) {
                                    gpioVal |= pinBit(gpioNr);
                                } else {
                                    gpioVal &= ~(pinBit(gpioNr));
                                }
                                // A false result means a transfer inside writeGpioValue failed.
                                // CH344 types never reach this point, because they already
                                // returned from Ch344Gpio above.
                                return writeGpioValue(usb_connection, chipType, gpioBit, gpioVal);

                            } else {
                                // This check uses the logical direction from readGpioRegisters.
                                // writeGpioValue checks the raw bits once more after its own read.
                                throw new GPIOException("this gpio's dir isn't out");
                            }
                        } else {
                            throw new GPIOException("this gpio isn't enabled");
                        }
                    }
                } else {
                    throw new GPIOException("the gpio index is invalid");
                }
            } else {
                throw new GPIOException("the library doesn't support gpio of the chip");
            }
        } else {
            throw new GPIOException("failed to obtain chip detailed type");
        }
    }

    /**
     * Drives output levels for the logical pins set in gpioBit. It re-reads the enable, direction
     * and level bytes. For each requested pin that the raw registers also show as enabled and in
     * output mode, it sets the pin's bit in a per-group selection byte and writes the new level
     * into that group's level byte. A pin that fails either raw check is skipped without error, so
     * the method can return true having selected nothing.
     */
    private static boolean writeGpioValue(UsbConnection usb_connection, ChipType chipType, short gpioBit, short gpioVal) throws GPIOException {
        byte[] buffer = new byte[8];
        int len;
        //读出ABC三组GPIO引脚的使能状态
        len = ControlTransfer.readRegister(usb_connection, CHIP_GPIO_EN_ADDR_CH9101SOP8, 0, 0, buffer);
        if (len < 0) {
            return false;
        }

        byte ioEnableA = buffer[0];
        byte ioEnableB = buffer[1];
        byte ioEnableC = buffer[2];
        //读出ABC三组GPIO引脚的输入/输出模式和状态
        len = ControlTransfer.readRegister(usb_connection, CHIP_GPIO_IN_DATA_ADDR_CH9101SOP8, 0, 0, buffer);
        if (len < 0) {
            return false;
        }
        byte regADir = buffer[0];
        byte regBDir = buffer[1];
        byte regCDir = buffer[2];
        byte regAVal = buffer[3];
        byte regBVal = buffer[4];
        byte regCVal = buffer[5];

        //ABC三组中要写入电平的引脚位
        byte regA_OUT = 0;
        // The selection bytes start empty, so the A/B write carries only the pins chosen below.
        byte regB_OUT = 0;
        byte regC_OUT = 0;
        logMessage("#6 enableA->" + toBinaryString8(ioEnableA));
        logMessage("#6 enableB->" + toBinaryString8(ioEnableB));
        logMessage("#6 enableC->" + toBinaryString8(ioEnableC));
        logMessage("#6 dirA->" + toBinaryString8(regADir));
        logMessage("#6 dirB->" + toBinaryString8(regBDir));
        logMessage("#6 dirC->" + toBinaryString8(regCDir));
        logMessage("#6 valA->" + toBinaryString8(regAVal));
        logMessage("#6 valB->" + toBinaryString8(regBVal));
        logMessage("#6 valC->" + toBinaryString8(regCVal));
       /* 如果管脚对应的enable位允许并且dir位为输出才允许写电平 */
        if (chipType == ChipType.CHIP_CH9102X) {
            // Three conditions must all hold: the pin was requested, and the freshly read raw
            // enable and direction bits both show it as an enabled output. Example: gpioNr 0 set
            // HIGH gives gpioBit 0x0001. If ioEnableB and regBDir both contain 0x08, regB_OUT
            // becomes 0x08 and regBVal gains 0x08.
            if (((gpioBit & pinBit(0)) != 0) && ((ioEnableB & pinBit(3)) != 0) && ((regBDir & pinBit(3)) != 0)) {
                /****************GPIO0->B3******************/
                regB_OUT |= pinBit(3);
                if ((gpioVal & pinBit(0)) != 0) {
                    regBVal |= pinBit(3);
                } else {
                    regBVal &= ~pinBit(3);
                }
            }

            if (((gpioBit & pinBit(1)) != 0) && ((ioEnableB & pinBit(5)) != 0) && ((regBDir & pinBit(5)) != 0)) {
                /****************GPIO1->B5******************/
                regB_OUT |= pinBit(5);
                if ((gpioVal & pinBit(1)) != 0) {
                    regBVal |= pinBit(5);
                } else {
                    regBVal &= ~pinBit(5);
                }
            }

            if (((gpioBit & pinBit(2)) != 0) && ((ioEnableB & pinBit(1)) != 0) && ((regBDir & pinBit(1)) != 0)) {
                /****************GPIO2->B1******************/
                regB_OUT |= pinBit(1);
                if ((gpioVal & pinBit(2)) != 0) {
                    regBVal |= pinBit(1);
                } else {
                    regBVal &= ~pinBit(1);
                }
            }

            if (((gpioBit & pinBit(3)) != 0) && ((ioEnableB & pinBit(7)) != 0) && ((regBDir & pinBit(7)) != 0)) {
                /****************GPIO3->B7******************/
                regB_OUT |= pinBit(7);
                if ((gpioVal & pinBit(3)) != 0) {
                    regBVal |= pinBit(7);
                } else {
                    regBVal &= ~pinBit(7);
                }
            }

            // The level for this group C pin reaches the chip through regCVal, which the final
            // group C write sends together with the C direction and enable bytes.
            if (((gpioBit & pinBit(5)) != 0) && ((ioEnableC & pinBit(0)) != 0) && ((regCDir & pinBit(0)) != 0)) {
                /****************GPIO5->C0******************/
                regC_OUT |= pinBit(0);
                if ((gpioVal & pinBit(5)) != 0) {
                    regCVal |= pinBit(0);
                } else {
                    regCVal &= ~pinBit(0);
                }
            }

            if (((gpioBit & pinBit(6)) != 0) && ((ioEnableB & pinBit(2)) != 0) && ((regBDir & pinBit(2)) != 0)) {
                /****************GPIO6->B2******************/
                regB_OUT |= pinBit(2);
                if ((gpioVal & pinBit(6)) != 0) {
                    regBVal |= pinBit(2);
                } else {
                    regBVal &= ~pinBit(2);
                }
            }
        } else if (chipType == ChipType.CHIP_CH9102F) {
            // Every pin of this chip is in group B, so only regB_OUT and regBVal can change for
            // this type.
            if (((gpioBit & pinBit(0)) != 0) && ((ioEnableB & pinBit(1)) != 0) && ((regBDir & pinBit(1)) != 0)) {
                /****************GPIO0->B1******************/
                regB_OUT |= pinBit(1);
                if ((gpioVal & pinBit(0)) != 0) {
                    regBVal |= pinBit(1);
                } else {
                    regBVal &= ~pinBit(1);
                }
            }
            if (((gpioBit & pinBit(1)) != 0) && ((ioEnableB & pinBit(7)) != 0) && ((regBDir & pinBit(7)) != 0)) {
                /****************GPIO1->B7******************/
                regB_OUT |= pinBit(7);
                if ((gpioVal & pinBit(1)) != 0) {
                    regBVal |= pinBit(7);
                } else {
                    regBVal &= ~pinBit(7);
                }
            }
            if (((gpioBit & pinBit(2)) != 0) && ((ioEnableB & pinBit(4)) != 0) && ((regBDir & pinBit(4)) != 0)) {
                /****************GPIO2->B4******************/
                regB_OUT |= pinBit(4);
                if ((gpioVal & pinBit(2)) != 0) {
                    regBVal |= pinBit(4);
                } else {
                    regBVal &= ~pinBit(4);
                }
            }
            if (((gpioBit & pinBit(3)) != 0) && ((ioEnableB & pinBit(6)) != 0) && ((regBDir & pinBit(6)) != 0)) {
                /****************GPIO3->B6******************/
                regB_OUT |= pinBit(6);
                if ((gpioVal & pinBit(3)) != 0) {
                    regBVal |= pinBit(6);
                } else {
                    regBVal &= ~pinBit(6);
                }
            }
            if (((gpioBit & pinBit(4)) != 0) && ((ioEnableB & pinBit(3)) != 0) && ((regBDir & pinBit(3)) != 0)) {
                /****************GPIO4->B3******************/
                regB_OUT |= pinBit(3);
                if ((gpioVal & pinBit(4)) != 0) {
                    regBVal |= pinBit(3);
                } else {
                    regBVal &= ~pinBit(3);
                }
            }
        } else if (chipType == ChipType.CHIP_CH9103M) {
            // For this twelve-pin table, a pin updates the selection byte and level byte of its
            // own group: A, B or C.
            if (((gpioBit & pinBit(0)) != 0) && ((ioEnableA & pinBit(3)) != 0) && ((regADir & pinBit(3)) != 0)) {
                /****************GPIO0->A3******************/
                regA_OUT |= pinBit(3);
                if ((gpioVal & pinBit(0)) != 0) {
                    regAVal |= pinBit(3);
                } else {
                    regAVal &= ~pinBit(3);
                }
            }
            if (((gpioBit & pinBit(1)) != 0) && ((ioEnableA & pinBit(2)) != 0) && ((regADir & pinBit(2)) != 0)) {
                /****************GPIO1->A2******************/
                regA_OUT |= pinBit(2);
                if ((gpioVal & pinBit(1)) != 0) {
                    regAVal |= pinBit(2);
                } else {
                    regAVal &= ~pinBit(2);
                }
            }
            // This group C pin updates regCVal, which the second write sends along with the C
            // direction and enable bytes.
            if (((gpioBit & pinBit(2)) != 0) && ((ioEnableC & pinBit(2)) != 0) && ((regCDir & pinBit(2)) != 0)) {
                /****************GPIO2->C2******************/
                regC_OUT |= pinBit(2);
                if ((gpioVal & pinBit(2)) != 0) {
                    regCVal |= pinBit(2);
                } else {
                    regCVal &= ~pinBit(2);
                }
            }
            if (((gpioBit & pinBit(3)) != 0) && ((ioEnableB & pinBit(6)) != 0) && ((regBDir & pinBit(6)) != 0)) {
                /****************GPIO3->B6******************/
                regB_OUT |= pinBit(6);
                if ((gpioVal & pinBit(3)) != 0) {
                    regBVal |= pinBit(6);
                } else {
                    regBVal &= ~pinBit(6);
                }
            }
            if (((gpioBit & pinBit(4)) != 0) && ((ioEnableA & pinBit(0)) != 0) && ((regADir & pinBit(0)) != 0)) {
                /****************GPIO4->A0******************/
                regA_OUT |= pinBit(0);
                if ((gpioVal & pinBit(4)) != 0) {
                    regAVal |= pinBit(0);
                } else {
                    regAVal &= ~pinBit(0);
                }
            }
            if (((gpioBit & pinBit(5)) != 0) && ((ioEnableA & pinBit(6)) != 0) && ((regADir & pinBit(6)) != 0)) {
                /****************GPIO5->A6******************/
                regA_OUT |= pinBit(6);
                if ((gpioVal & pinBit(5)) != 0) {
                    regAVal |= pinBit(6);
                } else {
                    regAVal &= ~pinBit(6);
                }
            }
            if (((gpioBit & pinBit(6)) != 0) && ((ioEnableB & pinBit(3)) != 0) && ((regBDir & pinBit(3)) != 0)) {
                /****************GPIO6->B3******************/
                regB_OUT |= pinBit(3);
                if ((gpioVal & pinBit(6)) != 0) {
                    regBVal |= pinBit(3);
                } else {
                    regBVal &= ~pinBit(3);
                }
            }
            if (((gpioBit & pinBit(7)) != 0) && ((ioEnableB & pinBit(5)) != 0) && ((regBDir & pinBit(5)) != 0)) {
                /****************GPIO7->B5******************/
                regB_OUT |= pinBit(5);
                if ((gpioVal & pinBit(7)) != 0) {
                    regBVal |= pinBit(5);
                } else {
                    regBVal &= ~pinBit(5);
                }
            }
            if (((gpioBit & pinBit(8)) != 0) && ((ioEnableC & pinBit(0)) != 0) && ((regCDir & pinBit(0)) != 0)) {
                /****************GPIO8->C0******************/
                regC_OUT |= pinBit(0);
                if ((gpioVal & pinBit(8)) != 0) {
                    regCVal |= pinBit(0);
                } else {
                    regCVal &= ~pinBit(0);
                }
            }
            if (((gpioBit & pinBit(9)) != 0) && ((ioEnableB & pinBit(2)) != 0) && ((regBDir & pinBit(2)) != 0)) {
                /****************GPIO9->B2******************/
                regB_OUT |= pinBit(2);
                if ((gpioVal & pinBit(9)) != 0) {
                    regBVal |= pinBit(2);
                } else {
                    regBVal &= ~pinBit(2);
                }
            }
            if (((gpioBit & pinBit(10)) != 0) && ((ioEnableA & pinBit(5)) != 0) && ((regADir & pinBit(5)) != 0)) {
                /****************GPIO10->A5******************/
                regA_OUT |= pinBit(5);
                if ((gpioVal & pinBit(10)) != 0) {
                    regAVal |= pinBit(5);
                } else {
                    regAVal &= ~pinBit(5);
                }
            }
            if (((gpioBit & pinBit(11)) != 0) && ((ioEnableB & pinBit(4)) != 0) && ((regBDir & pinBit(4)) != 0)) {
                /****************GPIO11->B4******************/
                regB_OUT |= pinBit(4);
                if ((gpioVal & pinBit(11)) != 0) {
                    regBVal |= pinBit(4);
                } else {
                    regBVal &= ~pinBit(4);
                }
            }
        } else if (chipType == ChipType.CHIP_CH9101UH) {
            // Logical bit 5 has no entry here, so a request for index 5 on this type selects no
            // raw bit and sends unchanged bytes.
            if (((gpioBit & pinBit(0)) != 0) && ((ioEnableC & pinBit(2)) != 0) && ((regCDir & pinBit(2)) != 0)) {
                /****************GPIO0->C2******************/
                regC_OUT |= pinBit(2);
                if ((gpioVal & pinBit(0)) != 0) {
                    regCVal |= pinBit(2);
                } else {
                    regCVal &= ~pinBit(2);
                }
            }
            if (((gpioBit & pinBit(1)) != 0) && ((ioEnableC & pinBit(3)) != 0) && ((regCDir & pinBit(3)) != 0)) {
                /****************GPIO1->C3******************/
                regC_OUT |= pinBit(3);
                if ((gpioVal & pinBit(1)) != 0) {
                    regCVal |= pinBit(3);
                } else {
                    regCVal &= ~pinBit(3);
                }
            }
            if (((gpioBit & pinBit(2)) != 0) && ((ioEnableA & pinBit(3)) != 0) && ((regADir & pinBit(3)) != 0)) {
                /****************GPIO2->A3******************/
                regA_OUT |= pinBit(3);
                if ((gpioVal & pinBit(2)) != 0) {
                    regAVal |= pinBit(3);
                } else {
                    regAVal &= ~pinBit(3);
                }
            }
            if (((gpioBit & pinBit(3)) != 0) && ((ioEnableA & pinBit(2)) != 0) && ((regADir & pinBit(2)) != 0)) {
                /****************GPIO3->A2******************/
                regA_OUT |= pinBit(2);
                if ((gpioVal & pinBit(3)) != 0) {
                    regAVal |= pinBit(2);
                } else {
                    regAVal &= ~pinBit(2);
                }
            }
            if (((gpioBit & pinBit(4)) != 0) && ((ioEnableA & pinBit(5)) != 0) && ((regADir & pinBit(5)) != 0)) {
                /****************GPIO4->A5******************/
                regA_OUT |= pinBit(5);
                if ((gpioVal & pinBit(4)) != 0) {
                    regAVal |= pinBit(5);
                } else {
                    regAVal &= ~pinBit(5);
                }
            }
            if (((gpioBit & pinBit(6)) != 0) && ((ioEnableB & pinBit(4)) != 0) && ((regBDir & pinBit(4)) != 0)) {
                /****************GPIO6->B4******************/
                regB_OUT |= pinBit(4);
                if ((gpioVal & pinBit(6)) != 0) {
                    regBVal |= pinBit(4);
                } else {
                    regBVal &= ~pinBit(4);
                }
            }
        }
        logMessage("#7 bitA->" + toBinaryString8(regA_OUT));
        logMessage("#7 bitB->" + toBinaryString8(regB_OUT));
        logMessage("#7 bitC->" + toBinaryString8(regCDir));
        logMessage("#7 valA->" + toBinaryString8(regAVal));
        logMessage("#7 valB->" + toBinaryString8(regBVal));
        logMessage("#7 valC->" + toBinaryString8(regCVal));
        // Groups A and B are written as one word each, with the selection byte low and the full
        // level byte high. For example, regB_OUT 0x10 with regBVal 0x92 gives 0x9210.
        len = ControlTransfer.writeRegister(usb_connection, CHIP_GPIO_OUT_DATA_ADDR_CH9101SOP8,
                (regA_OUT & 0xFF) | (regAVal & 0xFF) << 8,
                (regB_OUT & 0xFF) | (regBVal & 0xFF) << 8,
                2000);
        // If the A/B write fails, the group C write is not attempted.
        if (len < 0) {
            return false;
        }
        // Group C is rewritten with its direction, level and enable bytes, the same layout
        // writeGpioConfig uses. For types whose pins are all in group B, these are the bytes
        // exactly as read.
        len = ControlTransfer.writeRegister(usb_connection, CHIP_GPIO_OUT_DATA_BIT_ADDR_CH9101SOP8,
                (regCDir & 0xFF) | (regCVal & 0xFF) << 8,
                (ioEnableC & 0xFF),
                2000);
        if (len < 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the current level bits of the mapped pins as a logical mask. It reads only the
     * direction/level register and does not look at enable or direction, so input pins contribute
     * their level as well. Unlike the other public methods, it does not test chipType.valid. A
     * type that is not CH344 and matches none of the four branches returns 0 after a successful
     * read.
     */
    public static short getGpioValueMask(UsbConnection usb_connection) throws GPIOException {
        ChipType chipType = getChipType(usb_connection);
        if (chipType != null) {
            // This message is logged on every call, whether the type came from the cache or a
            // fresh read.
            Logger.log("success to get chip detailed type: " + chipType.toString());
            // The mask starts empty, so unmapped logical bits always return as zero.
            short gpioOutMask = 0;
            if (chipType == ChipType.CHIP_CH344L || chipType == ChipType.CHIP_CH344Q) {
                // CH344 types return Ch344Gpio's mask directly, without the direction/level read
                // below.
                return Ch344Gpio.getValueMask(usb_connection);
            } else {
                byte[] buffer = new byte[8];
                int len;
                //读出ABC三组引脚的输入/输出模式和状态
                len = ControlTransfer.readRegister(usb_connection, CHIP_GPIO_IN_DATA_ADDR_CH9101SOP8, 0, 0, buffer);
                if (len >= 0) {
                    byte regADir = buffer[0];
                    byte regBDir = buffer[1];
                    byte regCDir = buffer[2];
                    byte regAVal = buffer[3];
                    byte regBVal = buffer[4];
                    byte regCVal = buffer[5];
                    // Each table mirrors the level pass in readGpioRegisters for the same chip.
                    if (chipType == ChipType.CHIP_CH9102X) {
                        /*********************************支持的GPIO->GPIO0，GPIO1，GPIO2，GPIO3，GPIO5，GPIO6********************************************/
                        if ((regBVal & pinBit(3)) != 0) {
                            /**************GPIO0->B3***************/
                            gpioOutMask |= pinBit(0);
                        }
                        // Example: regBVal 0x28 (B5 and B3) with C0 clear yields 0x0003, meaning
                        // GPIO0 and GPIO1 are high.
                        if ((regBVal & pinBit(5)) != 0) {
                            /**************GPIO1->B5***************/
                            gpioOutMask |= pinBit(1);
                        }
                        if ((regBVal & pinBit(1)) != 0) {
                            /**************GPIO2->B1***************/
                            gpioOutMask |= pinBit(2);
                        }

                        if ((regBVal & pinBit(7)) != 0) {
                            /**************GPIO3->B7***************/
                            gpioOutMask |= pinBit(3);
                        }

                        if ((regCVal & pinBit(0)) != 0) {
                            /**************GPIO5->C0***************/
                            gpioOutMask |= pinBit(5);
                        }

                        if ((regBVal & pinBit(2)) != 0) {
                            /**************GPIO6->B2***************/
                            gpioOutMask |= pinBit(6);
                        }
                    } else if (chipType == ChipType.CHIP_CH9102F) {
                        /**********************CH9102F->GPIO0,1,2,3,4******************************************/
                        if ((regBVal & pinBit(1)) != 0) {
                            /**************GPIO0->B1***************/
                            gpioOutMask |= pinBit(0);
                        }

                        // Only regBVal is consulted for this chip, because all of its pins are in
                        // group B.
                        if ((regBVal & pinBit(7)) != 0) {
                            /**************GPIO1->B7***************/
                            gpioOutMask |= pinBit(1);
                        }

                        if ((regBVal & pinBit(4)) != 0) {
                            /**************GPIO2->B4***************/
                            gpioOutMask |= pinBit(2);
                        }

                        if ((regBVal & pinBit(6)) != 0) {
                            /**************GPIO3->B6***************/
                            gpioOutMask |= pinBit(3);
                        }

                        if ((regBVal & pinBit(3)) != 0) {
                            /**************GPIO4->B3***************/
                            gpioOutMask |= pinBit(4);
                        }
                    } else if (chipType == ChipType.CHIP_CH9103M) {
                        /***********************************************CH9103M->GPIO0，GPIO1，GPIO2，GPIO3，GPIO4，GPIO5，GPIO6，GPIO7，GPIO8，GPIO9，GPIO10，GPIO11*****************************/
                        if ((regAVal & pinBit(3)) != 0) {
                            /************GPIO0->A3***************/
                            gpioOutMask |= pinBit(0);
                        }
                        if ((regAVal & pinBit(2)) != 0) {
                            /************GPIO1->A2***************/
                            gpioOutMask |= pinBit(1);
                        }
                        // Example: regCVal 0x05 (C2 and C0) contributes logical bits 2 and 8,
                        // which is 0x0104.
                        if ((regCVal & pinBit(2)) != 0) {
                            /************GPIO2->C2***************/
                            gpioOutMask |= pinBit(2);
                        }
                        if ((regBVal & pinBit(6)) != 0) {
                            /************GPIO3->B6***************/
                            gpioOutMask |= pinBit(3);
                        }
                        if ((regAVal & pinBit(0)) != 0) {
                            /************GPIO4->A0***************/
                            gpioOutMask |= pinBit(4);
                        }
                        if ((regAVal & pinBit(6)) != 0) {
                            /************GPIO5->A6***************/
                            gpioOutMask |= pinBit(5);
                        }
                        if ((regBVal & pinBit(3)) != 0) {
                            /************GPIO6->B3***************/
                            gpioOutMask |= pinBit(6);
                        }
                        if ((regBVal & pinBit(5)) != 0) {
                            /************GPIO7->B5***************/
                            gpioOutMask |= pinBit(7);
                        }
                        if ((regCVal & pinBit(0)) != 0) {
                            /************GPIO8->C0***************/
                            gpioOutMask |= pinBit(8);
                        }
                        if ((regBVal & pinBit(2)) != 0) {
                            /************GPIO9->B2***************/
                            gpioOutMask |= pinBit(9);
                        }
                        if ((regAVal & pinBit(5)) != 0) {
                            /************GPIO10->A5***************/
                            gpioOutMask |= pinBit(10);
                        }
                        if ((regBVal & pinBit(4)) != 0) {
                            /************GPIO11->B4***************/
                            gpioOutMask |= pinBit(11);
                        }
                    } else if (chipType == ChipType.CHIP_CH9101UH) {
                        /*******************************************************CH9101UH->GPIO0，GPIO1，GPIO2，GPIO3，GPIO4，GPIO6**************************************************************/
                        if ((regCVal & pinBit(2)) != 0) {
                            /****************GPIO0->C2******************/
                            gpioOutMask |= pinBit(0);
                        }
                        // Logical bit 5 is never set for this chip, consistent with the other
                        // three tables for this type.
                        if ((regCVal & pinBit(3)) != 0) {
                            /****************GPIO1->C3******************/
                            gpioOutMask |= pinBit(1);
                        }
                        if ((regAVal & pinBit(3)) != 0) {
                            /****************GPIO2->A3******************/
                            gpioOutMask |= pinBit(2);
                        }
                        if ((regAVal & pinBit(2)) != 0) {
                            /****************GPIO3->A2******************/
                            gpioOutMask |= pinBit(3);
                        }
                        if ((regAVal & pinBit(5)) != 0) {
                            /****************GPIO4->A5******************/
                            gpioOutMask |= pinBit(4);
                        }
                        if ((regBVal & pinBit(4)) != 0) {
                            /****************GPIO6->B4******************/
                            gpioOutMask |= pinBit(6);
                        }
                    }
                } else {
                    // Any negative length from the read is turned into this exception. Only a
                    // missing chip type raises the other message.
                    throw new GPIOException("failed to obtain chip GPIO information");
                }
            }
            return gpioOutMask;
        } else {
            throw new GPIOException("failed to obtain chip detailed type");
        }
    }

    /**
     * Returns a single-bit mask for bitnr as a short and is used for both logical and raw bits.
     * Java keeps only the low five bits of an int shift count, and the cast keeps the low 16 bits.
     * Indexes 0 to 14 give positive masks, 15 gives 0x8000, which is negative as a short, 16 to 31
     * give 0 and 32 wraps to 1. A negative index such as -1 becomes 1 << 31 and casts to 0.
     */
    public static short pinBit(int bitnr) {
        return (short) (1 << bitnr);
    }

    private static ChipType getChipType(UsbConnection usb_connection) {
        // A cache hit skips the USB read entirely. The key is the UsbDevice object, and
        // ConcurrentHashMap.get throws NullPointerException for a null key.
        ChipType chipType = chipTypes.get(usb_connection.getUsbDevice());
        if (chipType != null) {
            return chipType;
        }
        byte[] buffer = new byte[2];
        // A negative length counts as failure and returns null without caching, so the next call
        // tries the read again. The public methods turn null into a GPIOException.
        if (ControlTransfer.readRegister(usb_connection, CHIP_TYPE_ADDR, 0, 0, buffer) < 0) {
            return null;
        }
        // Only the second byte of the 2-byte reply selects the type.
        byte chipTypeVal = buffer[1];
        chipType = ChipType.fromTypeValue(chipTypeVal);
        // A value with no matching ChipType is not cached, so an unrecognised chip is queried
        // again on every call. If two threads miss the cache together, both may read the register
        // and put; the later put replaces the earlier entry.
        if (chipType != null) {
            chipTypes.put(usb_connection.getUsbDevice(), chipType);
        }
        return chipType;
    }

    /**
     * Returns the 16 bits as fixed-width text, most significant bit first, for the log strings
     * above. Masking with 0xFFFF stops sign extension, so (short) 0x8005 prints as
     * 1000000000000101 with exactly sixteen digits and no minus sign.
     */
    public static String toBinaryString16(short value) {
        int int_value = value & 0xFFFF;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // 0x8000 >> i moves a single bit from bit 15 down to bit 0. The shifted value is a
            // positive int, so no sign bit spreads into the tested bits.
            if ((int_value & (0x8000 >> i)) != 0) {
                builder.append("1");
            } else {
                builder.append("0");
            }
        }
        return builder.toString();
    }

    /**
     * Returns the eight bits of a byte, most significant first. For example, (byte) 0x81 gives
     * 10000001, and the 0xFF mask stops a negative byte from showing sign-extended bits.
     */
    public static String toBinaryString8(byte value) {
        int int_value = value & 0xFF;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if ((int_value & (0x80 >> i)) != 0) {
                builder.append("1");
            } else {
                builder.append("0");
            }
        }
        return builder.toString();
    }

    private static void logMessage(String msg) {
    }

    /**
     * 忘掉指定设备缓存中的信息，重新连接芯片时会重新进行识别
     */
    public static void forgetDevice(UsbDevice usbDevice) {
        // ConcurrentHashMap.remove throws on a null key, so null input is ignored here. Removing a
        // device that was never cached changes nothing. After removal, the next GPIO call for that
        // device reads the type register again.
        if (usbDevice == null) {
            return;
        }
        chipTypes.remove(usbDevice);
    }


}
