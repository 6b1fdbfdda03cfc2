/*
 * Turns a stored document into a file URI by asking for read-only file access and returning that
 * file's URI; storage failures surface as the declared exception.
 */
package com.torneno.ps.xmlfo.util;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.knowledge.Document;

import java.net.URI;

import org.apache.log4j.Logger;

public class DocumentUtil {
    private static final Logger LOG = Logger.getLogger(DocumentUtil.class);

    public static URI getFileURI(Document document) throws AppianStorageException {
        return document.accessAsReadOnlyFile().toURI();
    }
}
