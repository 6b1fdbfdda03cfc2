/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.content;

public final class ContentConstants {
    public static final int UNIQUE_NONE = 0;
    public static final int VERSION_CURRENT = -1;
    public static final int ALLOCATE_FSID = -1;

    private ContentConstants() {
    }
}
