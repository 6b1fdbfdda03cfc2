/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.process.framework;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageContainer {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addError(String inputName, String messageKey) {
        errors.put(inputName, messageKey);
    }

    /** Input name to message key, in the order the errors were added. */
    public Map<String, String> getErrors() {
        return errors;
    }
}
