/*
 * Checked error for a failed GPIO status read, or a pin that isn't enabled or isn't an output.
 */
package cn.zenmerel.uartlib.exception;

public class GPIOException extends Exception {
    public GPIOException(String message) {
        super(message);
    }
}
