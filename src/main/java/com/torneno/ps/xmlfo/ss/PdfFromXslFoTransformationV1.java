/*
 * Renders a PDF from an XML document and a stylesheet through XmlFoUtil.transformXslFoToPdf,
 * writing into the target file. It has no parameter input: only the two document ids are set, and
 * runSmartService reads them. The class carries deprecation markers and sits in a deprecated
 * palette category.
 */
package com.torneno.ps.xmlfo.ss;

import com.torneno.ps.xmlfo.util.XmlFoUtil;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Order({ "XmlDocument", "XslDocument", "CreateNewDocument",
		"NewDocumentName", "NewDocumentDesc", "SaveInFolder",
		"ExistingDocument", "PauseOnError", "ErrorOccurred", "ErrorText",
		"NewDocumentCreated" })
public class PdfFromXslFoTransformationV1 extends AbstractDocumentGeneration {

	// Document ids for the XML source and the stylesheet; both inputs are required.
	private Long xmlDocument;
	private Long xslDocument;

	public PdfFromXslFoTransformationV1(ContentService cs) {
		super(cs);
	}

	@Override
	public void runSmartService(File tempDoc) throws Exception {
		// The buffered stream is closed, and so flushed, before the method returns or throws,
		// which leaves tempDoc holding complete output on success.
		try (OutputStream pdfStream = new BufferedOutputStream(new FileOutputStream(tempDoc))) {
			// Null is passed in place of a parameter array, so no stylesheet parameters are ever
			// supplied from this class.
			XmlFoUtil.transformXslFoToPdf(
					cs.getDocumentInputStream(cs.getVersionId(xmlDocument, ContentConstants.VERSION_CURRENT)),
					cs.getDocumentInputStream(cs.getVersionId(xslDocument, ContentConstants.VERSION_CURRENT)), 
					null, 
					pdfStream);
			
		}
	}

	@Override
	public String docExtension() {
		// A fixed extension, matching the PDF bytes written to tempDoc.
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

}
