/*
 * Checked error for failing to open a device, failing to claim an interface or missing interface
 * state.
 */
package cn.zenmerel.uartlib.exception;

public class UartLibException extends Exception {
    public UartLibException(String message) {
        super(message);
    }
}
