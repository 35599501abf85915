/*
 * Pin direction; Ch344Gpio encodes OUT as bit 1 of the config index.
 */
package cn.zenmerel.uartlib.base.gpio;

/**
 * GPIO方向
 */
public enum GPIO_DIR {
    IN, OUT
}
