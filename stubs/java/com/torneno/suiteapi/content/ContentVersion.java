/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.content;

/** What createVersion returns: the ids of the created version. */
public class ContentVersion {
    private final Long[] id;

    public ContentVersion(Long... id) {
        this.id = id;
    }

    public Long[] getId() {
        return id;
    }
}
