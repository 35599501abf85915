/*
 * Immutable snapshot of three 16-bit masks taken from one status read; for example, an enable mask
 * of 0x0005 means pins 0 and 2 are enabled.
 */
package cn.zenmerel.uartlib.base.gpio;

/**
 * 所有GPIO的使能、方向和电平，bit i 对应 GPIO i
 */
public class GPIO_All_Status {
    private final short enable;
    private final short dir;
    private final short val;

    public GPIO_All_Status(short enable, short dir, short val) {
        this.enable = enable;
        this.dir = dir;
        this.val = val;
    }

    public short getGPIOEnable() {
        return enable;
    }

    public short getGPIODir() {
        return dir;
    }

    public short getGPIOVal() {
        return val;
    }
}
