/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.services;

public interface ServiceContext {
}
