/*
 * Converts one or more DOCX documents into a single PDF. It stores the PDF either as a new
 * document or as a new version of an existing one, and exposes the id of the stored version. run
 * wraps runConversion so that any failure reaches the framework as a SmartServiceException.
 * runConversion turns each source into an intermediate-format file via createXMLIFs, renders them
 * together into one temporary PDF and deletes the intermediate files. It then creates the target
 * and writes the PDF bytes into its current version. validate checks the inputs each mode needs,
 * because name, folder and existing document are all optional inputs.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.ps.xmlfo.util.OutputFormat;
import com.torneno.ps.xmlfo.util.XmlFoUtil;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.ContentExpiredException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.NotLockOwnerException;
import com.torneno.suiteapi.content.exceptions.PendingApprovalException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.render.intermediate.IFException;
import org.docx4j.openpackaging.exceptions.Docx4JException;

@Order({
  "SourceDocuments",
  "CreateNewDocument",
  "NewDocumentName",
  "NewDocumentDesc",
  "SaveInFolder",
  "ExistingDocument"
})
@PaletteInfo(paletteCategory="#Deprecated#", palette="#Deprecated#")
@Deprecated
public class PdfFromDocx extends AppianSmartService {
  private ContentService cs;
  
  private Long[] sourceDocuments;
  private Boolean createNewDocument;
  private String newDocumentName;
  private String newDocumentDesc;
  private Long saveInFolder;
  private Long existingDocument;
  
  // Output: the current version id of the stored PDF, read back after the bytes are written. It
  // stays null if runConversion fails.
  private Long newDocumentCreated;
  
  public PdfFromDocx(ContentService cs) {
    this.cs = cs;
  }
  
  @Override
  public void run() throws SmartServiceException {
    try {
      runConversion();
    } catch (Exception e) {
      // Every exception, checked or unchecked, is wrapped with this class as its source, so the
      // process sees a single failure type.
      throw new SmartServiceException.Builder(PdfFromDocx.class, e).build();
    }
  }

  public void runConversion() throws InvalidContentException,
                                     InvalidVersionException, PrivilegeException, StorageLimitException,
                                     InsufficientNameUniquenessException, DuplicateUuidException, NotLockOwnerException,
                                     PendingApprovalException, ContentExpiredException, FileNotFoundException,
                                     FOPException, IOException, TransformerException, Docx4JException, IFException, AppianStorageException {
    File imageDir = Files.createTempDir();
    // Starts empty rather than null, so the finally loop below has nothing to delete if
    // createXMLIFs throws.
    File[] tmpXmlIfFiles = {};
    // Stays null until createTempFile succeeds, and the catch below checks for that before
    // deleting.
    File tmpOutputFile = null;
    try {
      tmpXmlIfFiles = createXMLIFs();
      tmpOutputFile = File.createTempFile("outFile", ".pdf");
      // The intermediate files are passed together, in the order of sourceDocuments, to produce
      // one PDF.
      XmlFoUtil.toDocument(tmpOutputFile, OutputFormat.PDF, tmpXmlIfFiles);
    } catch (Exception e) {
      // A partly written PDF is removed here because the finally block clears only the
      // intermediate files. The exception is then rethrown unchanged.
      if (tmpOutputFile != null) tmpOutputFile.delete();
      throw e;
    } finally {
      // Delete the intermediate temporary files
      for (File file : tmpXmlIfFiles) {
        // Runs on both success and failure. Once rendering has ended, the intermediate files are
        // no longer needed.
        file.delete();
      }
      try {
        FileUtils.deleteDirectory(imageDir);
      } catch (IOException e) {
        // Failure to remove the temporary directory is ignored
      }
    }
    
    Long outputDocumentId;
    try {
      // createNewDocument is a Boolean that is auto-unboxed here, so it must be non-null. validate
      // branches on the same value.
      if (createNewDocument) {
        Document doc = new Document();
        doc.setName(newDocumentName);
        doc.setDescription(newDocumentDesc);
        doc.setExtension("pdf");
        doc.setParent(saveInFolder);
        // The length is cast to int, so the recorded size is exact only up to Integer.MAX_VALUE
        // bytes.
        doc.setSize((int)tmpOutputFile.length());
      
        // This creates only the document record. Its content is written further down from the
        // temporary PDF.
        outputDocumentId = cs.create(doc,ContentConstants.UNIQUE_NONE);

      } else {
        // The existing document's current version supplies the folder and the name. It also
        // supplies the description when no new one is given.
        Document oldVersionDoc = cs.download(existingDocument, ContentConstants.VERSION_CURRENT, false)[0];
      
        // The new version keeps the old parent and name but takes the pdf extension, whatever the
        // old extension was.
        Document newVersionDoc = new Document(oldVersionDoc.getParent(), oldVersionDoc.getName(), "pdf");
        // The old id ties the new version to the existing document.
        newVersionDoc.setId(oldVersionDoc.getId());
        // A null or empty name keeps the old name. For example, newDocumentName "" leaves the name
        // unchanged. The description follows the same rule and falls back to the old description.
        if (newDocumentName != null && !newDocumentName.isEmpty()) newVersionDoc.setName(newDocumentName);
        if (newDocumentDesc != null && !newDocumentDesc.isEmpty()) newVersionDoc.setDescription(newDocumentDesc);
        else newVersionDoc.setDescription(oldVersionDoc.getDescription());
      
        // The first id in the array returned by createVersion is taken as the output document id.
        outputDocumentId = cs.createVersion(newVersionDoc,ContentConstants.UNIQUE_NONE).getId()[0];
      }
    
      // The target is downloaded at its current version, and the PDF bytes are written into it
      // through Document.write. The input stream is closed afterwards.
      try (FileInputStream fis = new FileInputStream(tmpOutputFile)) {
        Document docOutputFile = cs.download(outputDocumentId, ContentConstants.VERSION_CURRENT, false)[0];
        docOutputFile.write(fis);
      }
    } finally {
      // Runs whether storing succeeds or fails. Rendering succeeded to get this far, so
      // tmpOutputFile is non-null here.
      tmpOutputFile.delete();
    }
    // Read after the write, so the output refers to the version that holds the PDF.
    newDocumentCreated = cs.getVersion(outputDocumentId, ContentConstants.VERSION_CURRENT).getId();
  }
  
  // Opens a stream on every source's current version first, then converts each one in turn to an
  // intermediate-format file, closing its stream as it goes. The result has one file per source
  // id, in the same order. On any failure the files made so far are deleted and the exception is
  // rethrown. The finally block hands every stream to closeQuietly, which ignores nulls and close
  // errors.
  private File[] createXMLIFs() throws InvalidContentException,
                                          InvalidVersionException, PrivilegeException,
                                          FOPException, IOException, TransformerException, Docx4JException, IFException, AppianStorageException {
    InputStream[] docStreams = new InputStream[sourceDocuments.length];
    File[] files = new File[docStreams.length];
    try {
      for (int i = 0; i < sourceDocuments.length; i++) {
        // Streams stay open here and are closed after conversion below, or in finally on a failure
        docStreams[i] = cs.getDocumentInputStream(cs.getVersionId(sourceDocuments[i], ContentConstants.VERSION_CURRENT));
      }
      for (int i = 0; i < files.length; i++) {
        
        try (InputStream is = docStreams[i]) {
          files[i] = XmlFoUtil.docxToIF(is);
        }
      }
    } catch (Exception e) {
      // The intermediate files of the earlier sources are deleted before the failure goes on.
      for (File file : files) {
        // Null entries belong to sources that had not been converted when the failure happened.
        if (file != null) file.delete();
      }
      throw e;
    } finally {
      for (InputStream is : docStreams) {
        IOUtils.closeQuietly(is);
      }
    }
    return files;
  }
  
  @Override
  public void validate(MessageContainer messages) {
    // In new-document mode a missing name is reported first, and the folder is checked only once a
    // name is present, so at most one error is added. In existing-document mode only the target id
    // is checked.
    if (createNewDocument) {
      if (newDocumentName == null || newDocumentName.isEmpty()) messages.addError("NewDocumentName", "newdocumentname.missing");
      else if (saveInFolder == null) messages.addError("SaveInFolder", "saveinfolder.missing");
    } else {
      if (existingDocument == null) messages.addError("ExistingDocument", "existingdocument.missing");
    }
  }

  @Input(required = Required.ALWAYS)
  @Name("SourceDocuments")
  @DocumentDataType
  public void setSourceDocuments(Long[] val) {
    this.sourceDocuments = val;
  }
  
  @Input(required = Required.ALWAYS)
  @Name("CreateNewDocument")
  public void setCreateNewDocument(Boolean val) {
    this.createNewDocument = val;
  }
  
  @Input(required = Required.OPTIONAL)
  @Name("NewDocumentName")
  public void setNewDocumentName(String val) {
    this.newDocumentName = val;
  }
  
  @Input(required = Required.OPTIONAL)
  @Name("NewDocumentDesc")
  public void setNewDocumentDesc(String val) {
    this.newDocumentDesc = val;
  }
  
  @Input(required = Required.OPTIONAL)
  @Name("SaveInFolder")
  @FolderDataType
  public void setSaveInFolder(Long val) {
    this.saveInFolder = val;
  }
  
  @Input(required = Required.OPTIONAL)
  @Name("ExistingDocument")
  @DocumentDataType
  public void setExistingDocument(Long val) {
    this.existingDocument = val;
  }
  
  @Name("NewDocumentCreated")
  @DocumentDataType
  public Long getNewDocumentCreated() {
    return newDocumentCreated;
  }
}
