/*
 * ordinal() indexes the count bytes read in UsbConnection.querySerialErrorCount, so reordering the
 * constants changes which count each one returns.
 */
package cn.zenmerel.uartlib.base.error;

/**
 * 串口错误类型，芯片按此顺序报告各类错误的个数
 */
public enum SerialErrorType {
    FRAME, PARITY, OVERRUN
}
