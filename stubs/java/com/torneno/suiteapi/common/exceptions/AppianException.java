/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.common.exceptions;

public class AppianException extends Exception {
    public AppianException(String message) {
        super(message);
    }

    public AppianException(Throwable cause) {
        super(cause);
    }
}
