// Stand-in for the host framework (not the real host): a driver's failure to reach its hardware.
package com.valsato.dart2.framework.plugins.exceptions;

public class HardwareInterfaceException extends Exception {

    private static final long serialVersionUID = 1L;

    public HardwareInterfaceException(String message) {
        super(message);
    }

    public HardwareInterfaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
