/*
 * Renders a PDF from an XML document and a stylesheet, optionally using up to four font documents
 * for the regular, italic, bold and bold-italic faces. runSmartService first turns each font id
 * that is set into a FontDocument through getFontFile. If at least one font is present, it calls
 * the font-aware XmlFoUtil method; if none is present, it calls the plain method. Both paths read
 * the XML and stylesheet at their current version and write the PDF into the target file. The
 * setters must store the ids and parameters before runSmartService runs.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.ps.xmlfo.types.XslParameter;
import com.torneno.ps.xmlfo.util.DocumentUtil;
import com.torneno.ps.xmlfo.util.FontDocument;
import com.torneno.ps.xmlfo.util.XmlFoUtil;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@AutomationSmartServicesDocumentGeneration
@Order({ "XmlDocument", "XslDocument", "XslParameters",
         "FontDocument", "FontItalicDocument", "FontBoldDocument", "FontBoldItalicDocument",
         "CreateNewDocument", "NewDocumentName", "NewDocumentDesc", "SaveInFolder",
         "ExistingDocument", "PauseOnError", "ErrorOccurred", "ErrorText", "NewDocumentCreated" })
public class PdfFromXslFoTransformationWithFonts extends AbstractDocumentGeneration {

    // The XML and stylesheet ids are required inputs, while the four font ids are optional and
    // stay null when not supplied.
    private Long xmlDocument;
    private Long xslDocument;
    private XslParameter[] xslParameters;
    private Long fontDocument;
    private Long fontItalicDocument;
    private Long fontBoldDocument;
    private Long fontBoldItalicDocument;

    public PdfFromXslFoTransformationWithFonts(ContentService cs) {
        super(cs);
    }

    private static final Logger LOG = Logger.getLogger(PdfFromXslFoTransformationWithFonts.class);

    @Override
    public void runSmartService(File tempDoc) throws Exception {
        // Fonts are added in a fixed order: regular, italic, bold, bold italic. For example, if
        // only the italic and bold ids are set, the list holds two entries, italic at weight 400
        // and then normal at weight 700.
        List<FontDocument> fonts = new ArrayList<>();
        if (fontDocument != null) {
            // Style and weight together identify the face: 400 is the normal weight and 700 the
            // bold weight, each paired with the style "normal" or "italic".
            fonts.add(getFontFile(fontDocument, "normal", 400));
        }
        if (fontItalicDocument != null) {
            fonts.add(getFontFile(fontItalicDocument, "italic", 400));
        }
        if (fontBoldDocument != null) {
            fonts.add(getFontFile(fontBoldDocument, "normal", 700));
        }
        if (fontBoldItalicDocument != null) {
            fonts.add(getFontFile(fontBoldItalicDocument, "italic", 700));
        }
        
        // When all four font ids are null the list is empty, and the plain transform is used so
        // that no font configuration is passed at all.
        if (!fonts.isEmpty()) {
            // Each branch opens its own buffered stream on tempDoc, truncating any earlier
            // content, and closes it so that buffered bytes are flushed.
            try (OutputStream pdfStream = new BufferedOutputStream(new FileOutputStream(tempDoc))) {
                XmlFoUtil.transformXslFoToPdfWithFonts(
                        cs.getDocumentInputStream(cs.getVersionId(xmlDocument, ContentConstants.VERSION_CURRENT)),
                        cs.getDocumentInputStream(cs.getVersionId(xslDocument, ContentConstants.VERSION_CURRENT)), 
                        xslParameters,
                        fonts,
                        pdfStream);
            }
        } else {
            try (OutputStream pdfStream = new BufferedOutputStream(new FileOutputStream(tempDoc))) {
                XmlFoUtil.transformXslFoToPdf(
                        cs.getDocumentInputStream(cs.getVersionId(xmlDocument, ContentConstants.VERSION_CURRENT)),
                        cs.getDocumentInputStream(cs.getVersionId(xslDocument, ContentConstants.VERSION_CURRENT)), 
                        xslParameters,
                        pdfStream);
            }
        }
    }

    // Looks up the document's current version, then gathers its display name, the external
    // filename stored under its id, and a URI for the file, packing them with the given style and
    // weight. Any failure in the content service or in building the URI propagates, and the whole
    // run then fails before any PDF is written.
    private FontDocument getFontFile(Long documentId, String style, int weight) throws InvalidContentException, InvalidTypeMaskException, IOException,
            PrivilegeException, InvalidVersionException, AppianStorageException, URISyntaxException {
        // Only the first element of the array returned by the download is used.
        Document document = cs.download(documentId, ContentConstants.VERSION_CURRENT, false)[0];
        String originalFilename = cs.getExternalFilename(document.getId());
        // The URI comes from the downloaded Document, so the font is referenced through its file
        // location rather than through a stream.
        URI fontUri = DocumentUtil.getFileURI(document);
        
        return new FontDocument(document.getName(), originalFilename, fontUri, style, weight);
    }

    @Override
    public String docExtension() {
        // A fixed extension, since both branches write PDF.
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

    @Input(required = Required.OPTIONAL)
    @Name("FontDocument")
    @DocumentDataType
    public void setFontDocument(Long val) {
        // A null id leaves this face out of the font list.
        fontDocument = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("FontItalicDocument")
    @DocumentDataType
    public void setFontItalicDocument(Long val) {
        fontItalicDocument = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("FontBoldDocument")
    @DocumentDataType
    public void setFontBoldDocument(Long val) {
        fontBoldDocument = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("FontBoldItalicDocument")
    @DocumentDataType
    public void setFontBoldItalicDocument(Long val) {
        fontBoldItalicDocument = val;
    }
}
