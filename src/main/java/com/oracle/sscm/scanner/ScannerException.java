/*
 * Unchecked scanner failure; Main catches it for each scanner, logs it and carries on with the
 * rest.
 */
package com.oracle.sscm.scanner;

/**
 * Exception class for scanner exceptions
 */
public class ScannerException extends RuntimeException {
    public ScannerException(String msg) {
        super(msg);
    }

    public ScannerException(String msg, Throwable th) {
        super(msg, th);
    }
}
