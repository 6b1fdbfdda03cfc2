/*
 * Renders the current version of a stored HTML document into a PDF in the temporary file passed to
 * runSmartService, using HtmlUtil.convertHtmlToPdf.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.ps.xmlfo.util.HtmlUtil;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.AutomationSmartServicesDocumentGeneration;

import java.io.File;

import org.apache.log4j.Logger;

@Order({
    "HtmlDocument",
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
public class PdfFromHtml extends AbstractDocumentGeneration {
  private static final Logger LOG = Logger.getLogger(PdfFromHtml.class);
  
  // Content id of the HTML source. It is read at its current version on each run.
  private Long htmlDocument;
  
  public PdfFromHtml(ContentService cs){
    super(cs);
  }
  
  // The HTML is read at its current version and rendered into tempDoc. Exceptions here propagate
  // to the caller.
  @Override
  public void runSmartService(File tempDoc) throws Exception {
    // The id is resolved to its current version id first, and HtmlUtil reads the stream of that
    // version.
    HtmlUtil.convertHtmlToPdf(
        cs.getDocumentInputStream(
            cs.getVersionId(htmlDocument, ContentConstants.VERSION_CURRENT)
        ), tempDoc);
  }
  
  @Override
  public String docExtension() {
    // The extension reported for the output is pdf, whatever the input's extension is.
    return "pdf";
  }

  @Input(required = Required.ALWAYS)
  @Name("HtmlDocument")
  @DocumentDataType
  public void setHtmlDocument(Long val) {
    this.htmlDocument = val;
  }
}
