/*
 * Converts the current version of one DOCX document to PDF in the temporary file passed to
 * runSmartService, optionally using fonts taken from stored documents. When font ids are given,
 * getFontFiles resolves each one to a FontDocument holding its content name, external file name
 * and file URI. That list goes to DocxUtil.docxToPdf with the DOCX stream. With no font ids, null
 * is passed instead of a list.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.ps.xmlfo.util.DocumentUtil;
import com.torneno.ps.xmlfo.util.DocxUtil;
import com.torneno.ps.xmlfo.util.FontDocument;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.AutomationSmartServicesDocumentGeneration;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@Order({
    "SourceDocument",
    "FontDocuments",
    "CreateNewDocument", 
    "NewDocumentName",
    "NewDocumentDesc", 
    "SaveInFolder", 
    "ExistingDocument",
    "PauseOnError", 
    "ErrorOccurred", 
    "ErrorText",
    "NewDocumentCreated"
})
@AutomationSmartServicesDocumentGeneration
public class PdfFromDocxWithFonts extends AbstractDocumentGeneration {
  private static final Logger LOG = Logger.getLogger(PdfFromDocxWithFonts.class);

  private Long sourceDocument;
  // Optional. When null, no font lookup happens and the converter receives a null font list.
  private Long[] fontDocuments;
  
  public PdfFromDocxWithFonts(ContentService cs){
    super(cs);
  }
  
  @Override
  public void runSmartService(File tempDoc) throws Exception {
    File imageDir = Files.createTempDir();
    List<FontDocument> fonts = null;
    // Fonts are resolved before the source stream is opened, so a failed font lookup stops the run
    // before any conversion starts.
    if(fontDocuments!=null) fonts = getFontFiles();
    // The source stream is closed as soon as docxToPdf returns or throws.
    try (InputStream docStream = cs.getDocumentInputStream(cs.getVersionId(sourceDocument, ContentConstants.VERSION_CURRENT))) {
      DocxUtil.docxToPdf(
          docStream,
          tempDoc, fonts);
    }
    try {
      // Failure to delete the directory is only logged at debug level and does not fail the run.
      FileUtils.deleteDirectory(imageDir);
    } catch (IOException ioe) {
      LOG.debug(ioe,ioe);
    }
  }

  @Override
  public String docExtension() {
    return "pdf";
  }

  // Builds one FontDocument per font id from the content name, the external file name and the URI
  // of the downloaded document's file.
  private List<FontDocument> getFontFiles() throws InvalidContentException, InvalidTypeMaskException,
  IOException, InvalidVersionException, PrivilegeException, AppianStorageException, URISyntaxException {

    List<FontDocument> fonts = new ArrayList<>();

    // The results are indexed by each id's position in fontDocuments, so contents[i] is taken to
    // describe fontDocuments[i].
    Content[] contents = (Content[])cs.getContentList(fontDocuments, 3).getResults();
    for (int i = 0; i < fontDocuments.length; i++) {
      // Downloading at the current version gives the Document whose file DocumentUtil.getFileURI
      // turns into a URI.
      Document document = cs.download(contents[i].getId(), ContentConstants.VERSION_CURRENT, false)[0];
      // The external file name is read separately from the content name, and both go into the
      // FontDocument.
      String originalFilename = cs.getExternalFilename(contents[i].getId());
      URI fontUri = DocumentUtil.getFileURI(document);
      fonts.add(new FontDocument(contents[i].getName(), originalFilename, fontUri));
    }

    return fonts;
  }

  @Input(required = Required.ALWAYS)
  @Name("SourceDocument")
  @DocumentDataType
  public void setSourceDocument(Long val) {
    this.sourceDocument = val;
  }

  @Input(required = Required.OPTIONAL)
  @Name("FontDocuments")
  @DocumentDataType
  public void setFontDocuments(Long[] val) {
    this.fontDocuments = val;
  }
}
