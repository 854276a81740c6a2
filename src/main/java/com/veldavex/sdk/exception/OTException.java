/*
 * A checked exception that carries an integer ErrorCode value and an ErrorLevel along with its
 * message.
 */
package com.veldavex.sdk.exception;

public class OTException extends Exception {
    private int code;
    private ErrorLevel errorLevel;

    public OTException(int code, String message, ErrorLevel errorLevel) {
        // Replaces a null message with "", so getMessage never returns null for these exceptions.
        super(message != null ? message : "");
        this.code = code;
        this.errorLevel = errorLevel;
    }

    public int getCode() {
        return code;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }
}
