/*
 * Builds a PDF in two stages: an XSLT transform turns an XML document into an intermediate HTML
 * file, and HtmlUtil then converts that HTML into the PDF target file passed to runSmartService.
 * The three setters store the XML document id, the stylesheet id and the optional parameters.
 * runSmartService reads those fields, so they must be set before it is called. Both documents are
 * read at their current version through the inherited content service.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.ps.xmlfo.types.XslParameter;
import com.torneno.ps.xmlfo.util.HtmlUtil;
import com.torneno.ps.xmlfo.util.XmlFoUtil;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.AutomationSmartServicesDocumentGeneration;

import java.io.File;

import javax.xml.transform.stream.StreamResult;

/**
 * The names in the input order that are not set in this class come from inputs outside it, so this
 * list must keep naming them for the inputs to appear in this sequence.
 */
@AutomationSmartServicesDocumentGeneration
@Order({ "XmlDocument", "XslDocument", "XslParameters", "CreateNewDocument",
         "NewDocumentName", "NewDocumentDesc", "SaveInFolder", "ExistingDocument", "PauseOnError",
         "ErrorOccurred", "ErrorText", "NewDocumentCreated" })
public class PdfFromHtmlTransformation extends AbstractDocumentGeneration {

    // Document ids, not contents; each id is resolved to its current version only when
    // runSmartService runs.
    private Long xmlDocument;
    private Long xslDocument;
    // Stays null when the optional input is not supplied, and is passed on unchanged to the
    // transform.
    private XslParameter[] xslParameters;

    public PdfFromHtmlTransformation(ContentService cs) {
        super(cs);
    }

    @Override
    public void runSmartService(File tempDoc) throws Exception {
        // The intermediate HTML goes into a fresh file in the default temporary directory, so
        // concurrent runs never share it.
        File tempHtmlDoc = File.createTempFile("generated", "html");
        // The HTML file is deleted whether the transform or the conversion succeeds or fails.
        try {
            // Each id is first mapped to the id of its current version, and that version's content
            // is opened as the transform's input stream.
            XmlFoUtil.transform(
                    cs.getDocumentInputStream(cs.getVersionId(xmlDocument, ContentConstants.VERSION_CURRENT)), 
                    cs.getDocumentInputStream(cs.getVersionId(xslDocument, ContentConstants.VERSION_CURRENT)), 
                    xslParameters, 
                    new StreamResult(tempHtmlDoc));
            // This step must follow the transform, because it reads the HTML file the transform
            // has just written.
            HtmlUtil.htmlToPdf(tempHtmlDoc, tempDoc);
        } finally {
            tempHtmlDoc.delete();
        }
    }

    @Override
    public String docExtension() {
        // The target file always holds PDF here, whatever the stylesheet emits, because the HTML
        // is converted before it is written.
        return "pdf";
    }

    @Input(required = Required.ALWAYS)
    @Name("XmlDocument")
    @DocumentDataType
    public void setXmlDoc(Long val) {
        xmlDocument = val;
    }

    @Input(required = Required.ALWAYS)
    @Name("XslDocument")
    @DocumentDataType
    public void setXslDoc(Long val) {
        xslDocument = val;
    }
    
    @Input(required = Required.OPTIONAL)
    @Name("XslParameters")
    public void setXslParameters(XslParameter[] val) {
        xslParameters = val;
    }

}
