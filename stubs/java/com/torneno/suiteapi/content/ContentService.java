/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.content.exceptions.NotLockOwnerException;
import com.torneno.suiteapi.content.exceptions.PendingApprovalException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.InputStream;

/**
 * The host's content store: folders and documents, each document with its versions. Ids are those
 * of documents and folders; a version is chosen by its number, or VERSION_CURRENT.
 */
public interface ContentService {
    Long create(Content content, Integer unique) throws InvalidContentException, PrivilegeException, StorageLimitException,
            InsufficientNameUniquenessException, DuplicateUuidException, AppianStorageException;

    ContentVersion createVersion(Content content, Integer unique) throws InvalidContentException, PrivilegeException,
            StorageLimitException, InsufficientNameUniquenessException, NotLockOwnerException, PendingApprovalException,
            AppianStorageException;

    Content getVersion(Long id, Integer version) throws InvalidContentException, InvalidVersionException, AppianStorageException;

    Long getVersionId(Long id, Integer version) throws InvalidContentException, InvalidVersionException, AppianStorageException;

    InputStream getDocumentInputStream(Long id) throws InvalidContentException, PrivilegeException, AppianStorageException;

    Document[] download(Long id, Integer version, Boolean lock) throws InvalidContentException, InvalidVersionException,
            PrivilegeException, AppianStorageException;

    void delete(Long id, Boolean forceDelete) throws InvalidContentException, PrivilegeException, AppianStorageException;

    void deleteVersion(Long id, Integer version, Boolean forceDelete) throws InvalidContentException, InvalidVersionException,
            PrivilegeException, AppianStorageException;

    String getExternalFilename(Long id) throws InvalidContentException, AppianStorageException;

    ContentList getContentList(Long[] ids, Integer typeMask) throws InvalidContentException, InvalidTypeMaskException,
            AppianStorageException;
}
