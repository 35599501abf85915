/*
 * Receives the decoded modem-line bits; UsbConnection calls it from its polling thread.
 */
package cn.zenmerel.uartlib.callback;

/**
 * CTS、DSR、RI、DCD变化回调
 */
public interface IModemStatus {
    void onStatusChanged(int serialNumber, boolean isCTS, boolean isDSR, boolean isRI, boolean isDCD);
}
