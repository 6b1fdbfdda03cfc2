/*
 * Merges the current versions of several DOCX documents into one DOCX, written into the temporary
 * file passed to runSmartService. Each source stream is opened in array order and the list goes to
 * DocxUtil.merge together with the chosen separator. Every stream opened is closed once merging
 * ends or fails.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.ps.xmlfo.util.DocxUtil;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

@Order({
    "SourceDocuments",
    "CreateNewDocument", 
    "NewDocumentName",
    "NewDocumentDesc", 
    "SaveInFolder", 
    "ExistingDocument",
    "PauseOnError", 
    "Separator"
})
@PaletteInfo(paletteCategory="#Deprecated#", palette="#Deprecated#")
@Deprecated
public class DocxMergeWithSeparator extends AbstractDocumentGeneration{
  // Content ids of the documents to merge. Array order is the order in which their streams are
  // handed to the merge.
  private Long[] sourceDocuments;
  private String separator = null;
  
  public DocxMergeWithSeparator(ContentService cs) {
    super(cs);
  }

  @Override
  public void runSmartService(File tempDoc) throws Exception {
    // The finally block closes the streams collected here. That includes the ones opened before a
    // lookup fails partway through the loop.
    List<InputStream> fileList = new ArrayList<>();
    try {
      for(int i=0;i<sourceDocuments.length;i++){
        // Each id is first resolved to its current version id, and then a stream is opened on that
        // version.
        fileList.add(cs.getDocumentInputStream(cs.getVersionId(sourceDocuments[i], ContentConstants.VERSION_CURRENT)));
      }
      // The separator comes from the separator-value enumeration and defaults to NONE. Its effect
      // is left entirely to DocxUtil.merge.
      DocxUtil.merge(tempDoc, fileList, separator);
    } finally {
      for (InputStream is : fileList) {
        IOUtils.closeQuietly(is);
      }
    }
  }
  
  @Override
  public String docExtension() {
    return "docx";
  }
  
  @Input(required = Required.ALWAYS)
  @Name("SourceDocuments")
  @DocumentDataType
  public void setSourceDocuments(Long[] val) {
    this.sourceDocuments = val;
  }
  
  @Input(required = Required.ALWAYS, enumeration="separator-value", defaultValue = "NONE")
  @Name("Separator")
  public void setSeparator(String val) {
    this.separator = val;
  }
}
