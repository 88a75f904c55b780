// Stand-in for the host framework (not the real host): the host's settings can't be found.
package com.valsato.dart2.framework.plugins.exceptions;

public class ConfigurationNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
