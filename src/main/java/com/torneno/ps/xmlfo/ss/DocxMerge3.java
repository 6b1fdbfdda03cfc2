/*
 * Smart service that merges the current versions of the source documents into one docx. It also
 * passes a separator choice and a flag for keeping headers and footers to DocxUtil.merge, while
 * the base class stores the result and handles errors.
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
import com.torneno.suiteapi.process.palette.AutomationSmartServicesDocumentGeneration;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

@AutomationSmartServicesDocumentGeneration
@Order({
    "SourceDocuments"
    , "CreateNewDocument"
    , "NewDocumentName"
    , "NewDocumentDesc"
    , "SaveInFolder"
    , "ExistingDocument"
    , "PauseOnError"
    , "Separator"
    , "RetainHeaderFooter"
})
public class DocxMerge3 extends AbstractDocumentGeneration {
    private Long[] sourceDocuments;
    // Null only until the Separator input is set; that input is required, defaults to NONE and
    // takes its values from the separator-value enumeration.
    private String separator = null;
    // Passed to merge as a Boolean, with no unboxing here.
    private Boolean retainHeaderFooter;

    public DocxMerge3(ContentService cs) {
        super(cs);
    }

    @Override
    public void runSmartService(File tempDoc) throws Exception {
        List<InputStream> fileList = new ArrayList<>();
        try {
            for (int i=0; i<sourceDocuments.length; i++) {
                fileList.add(cs.getDocumentInputStream(cs.getVersionId(sourceDocuments[i], ContentConstants.VERSION_CURRENT)));
            }
            // Separator and retainHeaderFooter are passed through unchanged, and the streams are
            // in SourceDocuments order.
            DocxUtil.merge(tempDoc, fileList, separator, retainHeaderFooter);
        } finally {
            // Every stream opened so far is closed quietly, including when opening a later
            // document or the merge fails.
            for (InputStream is : fileList) {
                IOUtils.closeQuietly(is);
            }
        }
    }

    @Override
    public String docExtension() { return "docx"; }

    // Inputs for the smart service
    @Input(required=Required.ALWAYS)
    @Name("SourceDocuments")
    @DocumentDataType
    public void setSourceDocuments(Long[] val) {
        sourceDocuments = val;
    }

    @Input(required=Required.ALWAYS, enumeration="separator-value", defaultValue="NONE")
    @Name("Separator")
    public void setSeparator(String val) {
        separator = val;
    }

    @Input(required=Required.ALWAYS)
    @Name("RetainHeaderFooter")
    public void setRetainHeaderFooter(Boolean val) {
        retainHeaderFooter = val;
    }
}
