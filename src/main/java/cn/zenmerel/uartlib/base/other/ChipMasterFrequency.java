/*
 * Maps the chip's clock reading in MHz to a constant. fromMHz scans values() linearly, so 48 gives
 * FREQ_48M, and any unlisted number such as 50 gives null.
 */
package cn.zenmerel.uartlib.base.other;

/**
 * 芯片主频，芯片以MHz为单位报告
 */
public enum ChipMasterFrequency {
    FREQ_12M(12), FREQ_24M(24), FREQ_32M(32), FREQ_48M(48), FREQ_96M(96), FREQ_120M(120);

    public final int mhz;

    ChipMasterFrequency(int mhz) {
        this.mhz = mhz;
    }

    /**
     * @return 对应的主频，未知时返回null
     */
    public static ChipMasterFrequency fromMHz(int mhz) {
        for (ChipMasterFrequency frequency : values()) {
            if (frequency.mhz == mhz) {
                return frequency;
            }
        }
        return null;
    }
}
