/*
 * Immutable record of one pin's number, enable flag, direction and level, set at construction and
 * returned unchanged by the getters.
 */
package cn.zenmerel.uartlib.base.gpio;

/**
 * 单个GPIO的状态
 */
public class GPIO_Status {
    /**
     * Stored as given; nothing here checks it against the chip's pin count.
     */
    private final int gpioNr;
    private final boolean enabled;
    private final GPIO_DIR dir;
    private final GPIO_VALUE value;

    public GPIO_Status(int gpioNr, boolean enabled, GPIO_DIR dir, GPIO_VALUE value) {
        this.gpioNr = gpioNr;
        this.enabled = enabled;
        this.dir = dir;
        this.value = value;
    }

    public int getGpioNr() {
        return gpioNr;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public GPIO_DIR getDir() {
        return dir;
    }

    public GPIO_VALUE getValue() {
        return value;
    }
}
