/*
 * Maps the type byte a chip reports to its detailed model, its ChipType2 family, whether it
 * supports GPIO and how many GPIO numbers it has. fromTypeValue finds the entry by a linear search
 * over values().
 */
package cn.zenmerel.uartlib.gpio;

import cn.zenmerel.uartlib.chip.type.ChipType2;

/**
 * 芯片详细型号：芯片类型寄存器中的类型字节、所属型号、是否支持GPIO及GPIO编号个数
 */
public enum ChipType {
    CHIP_CH340(0x10, ChipType2.CH340, false, 0),
    CHIP_CH341(0x11, ChipType2.CH341, false, 0),
    CHIP_CH342(0x12, ChipType2.CH342, false, 0),
    CHIP_CH343(0x13, ChipType2.CH343, false, 0),
    /**
     * CH344L and CH344Q share the CH344 family but have 8 and 12 GPIOs, so the family alone cannot
     * give the count.
     */
    CHIP_CH344L(0x14, ChipType2.CH344, true, 8),
    CHIP_CH344Q(0x15, ChipType2.CH344, true, 12),
    CHIP_CH347(0x16, ChipType2.CH347, false, 0),
    CHIP_CH9101UH(0x17, ChipType2.CH9101, true, 7),
    CHIP_CH9102F(0x18, ChipType2.CH9102, true, 5),
    CHIP_CH9102X(0x19, ChipType2.CH9102, true, 7),
    CHIP_CH9103M(0x1A, ChipType2.CH9103, true, 12),
    CHIP_CH9104(0x1B, ChipType2.CH9104, false, 0);

    public final byte typeValue;
    public final ChipType2 model;
    public final boolean valid;
    public final int count;

    ChipType(int typeValue, ChipType2 model, boolean valid, int count) {
        // All values here, 0x10 to 0x1B, fit a byte unchanged, so fromTypeValue can compare a raw
        // byte with ==.
        this.typeValue = (byte) typeValue;
        this.model = model;
        this.valid = valid;
        this.count = count;
    }

    /**
     * @return 类型字节对应的详细型号，未知时返回null
     */
    public static ChipType fromTypeValue(byte typeValue) {
        for (ChipType chipType : values()) {
            if (chipType.typeValue == typeValue) {
                return chipType;
            }
        }
        // An unknown byte gives null, which callers must check.
        return null;
    }
}
