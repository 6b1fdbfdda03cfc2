/*
 * Converts a stored email message, read at its current version, into a PDF written at the path of
 * the temporary file passed to runSmartService. MimeMessageConverter.convertToPdf does the
 * conversion, and the source stream is closed when it returns or fails.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.AutomationSmartServicesDocumentGeneration;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.zalrevex.mimeparser.MimeMessageConverter;

@Order({
    "SourceDocument",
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
public class PdfFromEml extends AbstractDocumentGeneration {
  private static final Logger LOG = Logger.getLogger(PdfFromEml.class);

  // Content id of the message to convert. The input is marked as always required.
  private Long sourceDocument;

  public PdfFromEml(ContentService cs){
    super(cs);
  }

  @Override
  public void runSmartService(File tempDoc) throws Exception {
    // Any conversion failure is logged with its full stack trace and rethrown, so run reports it.
    // The message is read at its current version and converted straight to the absolute path of
    // tempDoc.
    try(InputStream emlStream = cs.getDocumentInputStream(cs.getVersionId(sourceDocument, ContentConstants.VERSION_CURRENT))){
      // The two false flags, the null and the empty list are the same on every run, and no input
      // of this service changes them.
      MimeMessageConverter.convertToPdf(
          emlStream,
          tempDoc.getAbsolutePath(),
          false,
          false,
          null,
          new ArrayList<>());
    }catch(Exception e){
      // Only a string is passed to the logger, so the stack trace is embedded in the message text
      // to make sure it is recorded.
      LOG.error(String.format("The eml could not be converted. Error: %s",Throwables.getStackTraceAsString(e)));
      throw e;
    }
  }

  @Override
  public String docExtension() {
    return "pdf";
  }

  @Input(required = Required.ALWAYS)
  @Name("SourceDocument")
  @DocumentDataType
  public void setSourceDocument(Long val) {
    this.sourceDocument = val;
  }
}
