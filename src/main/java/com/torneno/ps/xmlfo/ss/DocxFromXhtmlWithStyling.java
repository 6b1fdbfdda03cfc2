/*
 * Smart service that converts the current version of a source document to docx through
 * DocxUtil.importXml, optionally passing the current version of a template document with it; the
 * base class then stores tempDoc as a new document or version and handles errors.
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

/**
 * The Order annotation fixes the display order of inputs and outputs, with both document inputs
 * first.
 */
@AutomationSmartServicesDocumentGeneration
@Order({
        "SourceDocument"
        , "TemplateDocument"
        , "CreateNewDocument"
        , "NewDocumentName"
        , "NewDocumentDesc"
        , "SaveInFolder"
        , "ExistingDocument"
        , "PauseOnError"
        // Outputs
        , "ErrorOccurred"
        , "ErrorText"
        , "NewDocumentCreated"
})
public class DocxFromXhtmlWithStyling extends AbstractDocumentGeneration {
    // templateDocument stays null unless the optional TemplateDocument input is supplied.
    private Long sourceDocument, templateDocument;

    public DocxFromXhtmlWithStyling(ContentService cs) {
        super(cs);
    }

    @Override
    public void runSmartService(File tempDoc) throws Exception {
        // A null TemplateDocument yields a null template stream, which try-with-resources accepts
        // and skips when closing; both streams are closed, template first, after importXml returns
        // or throws.
        try (
                InputStream sourceStream = cs.getDocumentInputStream(cs.getVersionId(sourceDocument, ContentConstants.VERSION_CURRENT));
                InputStream templateStream = null != templateDocument ?
                        cs.getDocumentInputStream(cs.getVersionId(templateDocument, ContentConstants.VERSION_CURRENT)) : null;
        ) {
            DocxUtil.importXml(sourceStream, templateStream, tempDoc);
        }
    }

    @Override
    public String docExtension() {
        return "docx";
    }

    // Inputs for the smart service
    @Input(required = Required.ALWAYS)
    @Name("SourceDocument")
    @DocumentDataType
    public void setSourceDocument(Long val) {
        sourceDocument = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("TemplateDocument")
    @DocumentDataType
    public void setTemplateDocument(Long val) {
        templateDocument = val;
    }

}
