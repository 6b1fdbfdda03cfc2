/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.content;

/**
 * Holds only four of the SDK's content fields.
 */
public class Content {
    private Long id;
    private Long parent;
    private String name;
    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
