/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.process.framework;

import com.torneno.suiteapi.process.exceptions.SmartServiceException;

public abstract class AppianSmartService {
    public abstract void run() throws SmartServiceException;

    public void validate(MessageContainer messages) {
    }
}
