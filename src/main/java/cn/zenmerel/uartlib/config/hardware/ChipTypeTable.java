/*
 * Thread-safe map from the packed HardwareTable.key of a vendor and product id to a model. Adding
 * the same ids again replaces the model, and get returns null for ids never recorded.
 */
package cn.zenmerel.uartlib.config.hardware;

import cn.zenmerel.uartlib.chip.type.ChipType2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 由应用记录的vid/pid与芯片型号的对应表
 */
public class ChipTypeTable {
    private static final ConcurrentHashMap<Integer, ChipType2> chipTypes = new ConcurrentHashMap<>();

    public static void add(int vendorId, int productId, ChipType2 chipType) {
        chipTypes.put(HardwareTable.key(vendorId, productId), chipType);
    }

    public static ChipType2 get(int vendorId, int productId) {
        return chipTypes.get(HardwareTable.key(vendorId, productId));
    }
}
