/*
 * Applies an XSLT stylesheet to an XML document and writes the transform's output directly into
 * the target file, with no further conversion. The extension for the result comes from a required
 * input instead of being fixed, because the stylesheet decides what kind of text is produced. The
 * setters must store the document ids, the optional parameters and the extension before
 * runSmartService and docExtension use them.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.ps.xmlfo.types.XslParameter;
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

@AutomationSmartServicesDocumentGeneration
@Order({ "XmlDocument", "XslDocument", "XslParameters", "DocExtension",
         "CreateNewDocument", "NewDocumentName", "NewDocumentDesc", "SaveInFolder",
         "ExistingDocument", "PauseOnError", "ErrorOccurred", "ErrorText", "NewDocumentCreated" })
public class TextDocFromXslt extends AbstractDocumentGeneration {

    private Long xmlDocument;
    private Long xslDocument;
    // Returned unchanged by docExtension; it is null until setDocExtension has been called.
    private String extension;
    private XslParameter[] xslParameters;
    
    public TextDocFromXslt(ContentService cs) {
        super(cs);
    }

    @Override
    public void runSmartService(File tempDoc) throws Exception {
        // A StreamResult built on tempDoc makes the transformer serialize its output straight into
        // that file. Both sources are read at their current version, and a null parameter array is
        // forwarded as given.
        XmlFoUtil.transform(
                cs.getDocumentInputStream(cs.getVersionId(xmlDocument, ContentConstants.VERSION_CURRENT)), 
                cs.getDocumentInputStream(cs.getVersionId(xslDocument, ContentConstants.VERSION_CURRENT)), 
                xslParameters, 
                new StreamResult(tempDoc));
    }

    @Override
    public String docExtension() {
        // No check or normalization is applied, so an input of "csv" is returned exactly as "csv",
        // and whatever the caller passes decides the extension of the generated document.
        return extension;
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
    
    // Required because, unlike the PDF services, this class has no fixed extension to fall back
    // on.
    @Input(required = Required.ALWAYS)
    @Name("DocExtension")
    public void setDocExtension(String val) {
        extension = val;
    }

}
