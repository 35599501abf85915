/*
 * Thread-safe set of packed vendor/product keys. The static block seeds it with twelve product ids
 * under one vendor id, and add extends it at run time.
 */
package cn.zenmerel.uartlib.config.hardware;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 支持的硬件vid/pid表，WCH自身的id从一开始就在表中
 */
public class HardwareTable {
    private static final int WCH_VENDOR_ID = 0x1A86;
    private static final Set<Integer> hardware = ConcurrentHashMap.newKeySet();

    static {
        int[] productIds = {0x7522, 0x7523, 0x5523, 0x55D2, 0x55D3, 0x55D4, 0x55D5, 0x55D7, 0x55D8, 0x55DA, 0x55DB, 0x55DF};
        for (int productId : productIds) {
            add(WCH_VENDOR_ID, productId);
        }
    }

    public static void add(int vendorId, int productId) {
        hardware.add(key(vendorId, productId));
    }

    public static boolean contains(int vendorId, int productId) {
        return hardware.contains(key(vendorId, productId));
    }

    static int key(int vendorId, int productId) {
        // The vendor goes in the high 16 bits and the product in the low 16, each cut to 16 bits
        // first: 0x1234 and 0x0001 give 0x12340001.
        return (vendorId & 0xFFFF) << 16 | (productId & 0xFFFF);
    }
}
