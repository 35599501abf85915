/*
 * Checked error for bad port indexes, unknown chips, rejected line settings and failed register
 * reads.
 */
package cn.zenmerel.uartlib.exception;

public class ChipException extends Exception {
    public ChipException(String message) {
        super(message);
    }
}
