package com.veldavex.sdk.exception;

/**
 * Severity attached to each OTException. ErrorBuilder only uses CONFIGURATION.
 */
public enum ErrorLevel {
    CONFIGURATION, // error in settings of module
    CRITICAL,
    ERROR,
    INFORMATION, // logs
    WARNING
}
