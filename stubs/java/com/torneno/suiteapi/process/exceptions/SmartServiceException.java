/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class SmartServiceException extends AppianException {
    private SmartServiceException(Throwable cause) {
        super(cause);
    }

    public static class Builder {
        private final Throwable cause;

        /**
         * This stub ignores the service class, which the real SDK builder uses for message lookup.
         */
        public Builder(Class<?> service, Throwable cause) {
            this.cause = cause;
        }

        public SmartServiceException build() {
            return new SmartServiceException(cause);
        }
    }
}
