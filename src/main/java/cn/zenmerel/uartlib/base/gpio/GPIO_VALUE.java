/*
 * Pin level; Ch344Gpio sends HIGH to the chip as 1 and LOW as 0.
 */
package cn.zenmerel.uartlib.base.gpio;

/**
 * GPIO电平
 */
public enum GPIO_VALUE {
    LOW, HIGH
}
