/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends AppianException {
    public PrivilegeException(String message) {
        super(message);
    }
}
