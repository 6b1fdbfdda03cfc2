/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.content;

/** What getContentList returns: a Content for each id asked for, in the same order. */
public class ContentList {
    private final Content[] results;

    public ContentList(Content[] results) {
        this.results = results;
    }

    public Object[] getResults() {
        return results;
    }
}
