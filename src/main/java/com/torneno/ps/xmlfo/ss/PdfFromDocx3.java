/*
 * Produces one PDF from the current versions of several DOCX documents, written into the temporary
 * file passed to runSmartService. Each source is converted to an intermediate-format file, and all
 * of them are rendered together into tempDoc. The intermediate files are deleted whether rendering
 * succeeds or fails.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.ps.xmlfo.util.OutputFormat;
import com.torneno.ps.xmlfo.util.XmlFoUtil;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.AutomationSmartServicesDocumentGeneration;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.render.intermediate.IFException;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;

@Order({
    "SourceDocuments",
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
public class PdfFromDocx3 extends AbstractDocumentGeneration {
  private static final Logger LOG = Logger.getLogger(PdfFromDocx3.class);
  
  private Long[] sourceDocuments;
  
  public PdfFromDocx3(ContentService cs){
    super(cs);
  }
  
  @Override
  public void runSmartService(File tempDoc) throws Exception {
    File imageDir = Files.createTempDir();
    // Empty rather than null, so the finally loop does nothing if createXMLIFs throws. In that
    // case createXMLIFs has already deleted its own partial files.
    File[] tmpXmlIfFiles = {};
    try {
      tmpXmlIfFiles = createXMLIFs();
      XmlFoUtil.toDocument(tempDoc, OutputFormat.PDF, tmpXmlIfFiles);
    } finally {
      // Delete the intermediate temporary files
      for (File file : tmpXmlIfFiles) {
        file.delete();
      }
      try {
        FileUtils.deleteDirectory(imageDir);
      } catch (IOException ioe) {
        // If the directory cannot be removed, this is logged at debug level and does not fail the
        // run.
        LOG.debug(ioe,ioe);
      }
    }
  }
  
  @Override
  public String docExtension() {
    return "pdf";
  }
  
  // Opens, converts and closes one source at a time, so at most one source stream is open at once.
  // Returns the files in the order of sourceDocuments.
  private File[] createXMLIFs() throws InvalidContentException,
                                          InvalidVersionException, PrivilegeException,
                                          FOPException, IOException, TransformerException, Docx4JException, IFException, AppianStorageException {
    File[] files = new File[sourceDocuments.length];
    for (int i = 0; i < sourceDocuments.length; i++) {
      
      // The catch covers a failed version lookup as well as a failed conversion.
      try (InputStream is = cs.getDocumentInputStream(cs.getVersionId(sourceDocuments[i], ContentConstants.VERSION_CURRENT))) {
        files[i] = XmlFoUtil.docxToIF(is);
      } catch (Exception e) {
        // The intermediate files of the earlier sources are deleted before the failure goes on.
        for (File file : files) {
          // Only the entries converted before the failing source are non-null. For example, a
          // failure at index 2 deletes files 0 and 1.
          if (file != null) file.delete();
        }
        throw e;
      }
    }
    return files;
  }

  @Input(required = Required.ALWAYS)
  @Name("SourceDocuments")
  @DocumentDataType
  public void setSourceDocuments(Long[] val) {
    this.sourceDocuments = val;
  }
}
