/*
 * Runs a document-generating smart service in a fixed order. A temporary file is created with the
 * subclass's extension as suffix, the subclass fills it in runSmartService, and the result is
 * stored in the content service either as a new document in a folder or as a new version of an
 * existing document. The stored id is exposed as NewDocumentCreated, and a failed write removes
 * the document or version just made. Depending on PauseOnError, errors either stop the node or are
 * recorded in ErrorOccurred and ErrorText, and the temporary file is deleted in every case.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public abstract class AbstractDocumentGeneration extends AppianSmartService {
    private static final Logger LOG = Logger.getLogger(AbstractDocumentGeneration.class);

    protected ContentService cs;

    public AbstractDocumentGeneration(ContentService cs) {
        this.cs = cs;
    }

    // Inputs and outputs of the smart service
    private Boolean createNewDocument, pauseOnError;
    private String newDocumentName, newDocumentDesc;
    private Long saveInFolder, existingDocument;
    /**
     * Starts false and is set only in run's catch block.
     */
    private Boolean errorOccurred = false;
    private String errorText;
    private Long newDocumentCreated;

    @Override
    public void run() throws SmartServiceException {
        File tempDoc = null;
        try {
            tempDoc = File.createTempFile("generated", docExtension());
            runSmartService(tempDoc);
            createDocument(tempDoc);
        } catch (Exception e) {
            errorOccurred = true;
            errorText = e.getMessage();
            // With PauseOnError set, the exception is rethrown to the engine after the outputs are
            // recorded; otherwise it is only logged, and the service completes with ErrorOccurred
            // true and ErrorText set to the exception message.
            if (pauseOnError) {
                throw new SmartServiceException.Builder(getClass(), e).build();
            } else {
                LOG.error(e.getMessage(), e);
            }
        } finally {
            // Runs on both success and failure; tempDoc stays null only when creating the
            // temporary file itself failed.
            if (tempDoc != null) tempDoc.delete();
        }
    }

    public abstract String docExtension();

    /**
     * Must write the complete generated file to tempDoc; any exception it throws skips document
     * creation and goes through the error handling in run.
     */
    public abstract void runSmartService(File tempDoc) throws Exception;

    @Override
    public void validate(MessageContainer messages) {
        // If we are creating a new document, make sure name and save-in folder are supplied
        if (createNewDocument) {
            // The checks are chained with else, so a missing name hides a missing folder until the
            // name is supplied.
            if (newDocumentName == null || newDocumentName.isEmpty()) messages.addError("NewDocumentName", "newdocumentname.missing");
            else if (saveInFolder == null) messages.addError("SaveInFolder", "saveinfolder.missing");
        } else {
            // an existing document is required
            if (existingDocument == null) messages.addError("ExistingDocument", "existingdocument.missing");
        }
    }

    /**
     * Create the document (or a new version of it) and write the generated file into it
     */
    private void createDocument(File source) throws Exception {
        if (createNewDocument) {
            Document doc = new Document();
            doc.setName(newDocumentName);
            doc.setDescription(newDocumentDesc);
            doc.setExtension(docExtension());
            doc.setParent(saveInFolder);
            doc.setSize((int) source.length());
            newDocumentCreated = cs.create(doc, ContentConstants.UNIQUE_NONE);
        } else {
            // The current version's metadata is the base of the new version; name and description
            // are replaced only by non-empty inputs, so blank inputs keep the existing values.
            Document doc = (Document) cs.getVersion(existingDocument, ContentConstants.VERSION_CURRENT);
            doc.setFileSystemId(ContentConstants.ALLOCATE_FSID);
            doc.setSize((int) source.length());
            if (newDocumentName != null && ! newDocumentName.isEmpty()) doc.setName(newDocumentName);
            if (newDocumentDesc != null && ! newDocumentDesc.isEmpty()) doc.setDescription(newDocumentDesc);
            // The first id returned by createVersion is taken as the new version's id and becomes
            // the NewDocumentCreated output.
            newDocumentCreated = cs.createVersion(doc, ContentConstants.UNIQUE_NONE).getId()[0];
        }
        // try to write the doc
        try {
            writeDocument(source);
        } catch (Exception e) {
            // writing has failed, so need to rollback the document creation
            if (createNewDocument) cs.delete(getNewDocumentCreated(), false);
            else cs.deleteVersion(getNewDocumentCreated(), ContentConstants.VERSION_CURRENT, false);
            throw e;
        }
    }

    /**
     * Write generated file into the created document
     */
    private void writeDocument(File source) throws IOException, InvalidContentException, InvalidVersionException, PrivilegeException, AppianStorageException {
        // Downloads the current version of the stored document and streams the temporary file into
        // it; try-with-resources closes the input stream even when writing fails.
        Document document = cs.download(getNewDocumentCreated(), ContentConstants.VERSION_CURRENT, false)[0];
        try (InputStream inputStream = Files.newInputStream(source.toPath())) {
            document.write(inputStream);
        }
    }

    // Inputs for the smart service
    @Input(required=Required.ALWAYS)
    @Name("CreateNewDocument")
    public void setCreateNewDocument(Boolean val) {
        createNewDocument = val;
    }

    @Input(required=Required.OPTIONAL)
    @Name("NewDocumentName")
    public void setNewDocumentName(String val) {
        newDocumentName = val;
    }

    @Input(required=Required.OPTIONAL)
    @Name("NewDocumentDesc")
    public void setNewDocumentDesc(String val) {
        newDocumentDesc = val;
    }

    @Input(required=Required.OPTIONAL)
    @Name("SaveInFolder")
    @FolderDataType
    public void setSaveInFolder(Long val) {
        saveInFolder = val;
    }

    @Input(required=Required.OPTIONAL)
    @Name("ExistingDocument")
    @DocumentDataType
    public void setExistingDocument(Long val) {
        existingDocument = val;
    }

    @Input(required=Required.ALWAYS, defaultValue="true")
    @Name("PauseOnError")
    public void setPauseOnError(Boolean val) {
        pauseOnError = val;
    }

    // Smart Service outputs

    @Name("ErrorOccurred")
    public Boolean getErrorOccurred() {
        return errorOccurred;
    }

    @Name("ErrorText")
    public String getErrorText() { return errorText; }

    @Name("NewDocumentCreated")
    @DocumentDataType
    public Long getNewDocumentCreated() {
        return newDocumentCreated;
    }
}
