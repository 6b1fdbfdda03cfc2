/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.process.framework;

public enum Required {
    ALWAYS, OPTIONAL
}
