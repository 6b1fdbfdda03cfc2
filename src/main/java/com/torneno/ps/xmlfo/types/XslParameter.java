package com.torneno.ps.xmlfo.types;

/**
 * Host data type of one XSL parameter: the name and value that XmlFoUtil.transform passes to the
 * transformer.
 */
public class XslParameter {
    /**
     * Plain holder: name and value stay null until set, and the setters accept any value, null
     * included.
     */
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
