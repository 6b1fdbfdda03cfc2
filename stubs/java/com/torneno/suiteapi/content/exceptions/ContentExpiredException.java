/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class ContentExpiredException extends AppianException {
    public ContentExpiredException(String message) {
        super(message);
    }
}
