/*
 * Fixed limits for each model. UsbConnection.open claims getSerialCount() interfaces as ports, and
 * setSerialParameter rejects a checked baud rate above getMaxBaud(). For example, (2, 9000000)
 * means two ports up to 9 Mbaud.
 */
package cn.zenmerel.uartlib.chip.type;

/**
 * 串口芯片型号，含串口数量和可设置的最高波特率
 */
public enum ChipType2 {
    CH340(1, 2000000),
    CH341(1, 2000000),
    CH342(2, 6000000),
    CH343(1, 6000000),
    CH344(4, 6000000),
    CH347(2, 9000000),
    CH9101(1, 4000000),
    CH9102(1, 4000000),
    CH9103(2, 4000000),
    CH9104(4, 4000000);

    private final int serialCount;
    private final int maxBaud;

    ChipType2(int serialCount, int maxBaud) {
        this.serialCount = serialCount;
        this.maxBaud = maxBaud;
    }

    public int getSerialCount() {
        return serialCount;
    }

    public int getMaxBaud() {
        return maxBaud;
    }
}
