/*
 * Smart service that converts the current version of one source document to a docx file through
 * DocxUtil.importXml with no template, leaving storage and error handling to
 * AbstractDocumentGeneration.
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

@Deprecated
@PaletteInfo(paletteCategory="#Deprecated#", palette="#Deprecated#")
@Order({
	"SourceDocument"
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
public class DocxFromXhtml extends AbstractDocumentGeneration {
	private Long sourceDocument;

	public DocxFromXhtml(ContentService cs) {
		super(cs);
	}

	@Override
	public void runSmartService(File tempDoc) throws Exception {
		// The document id is resolved to its current version before reading. The stream is closed
		// by try-with-resources whether or not importXml succeeds, and tempDoc is the file the
		// base class later stores.
		try (InputStream is = cs.getDocumentInputStream(cs.getVersionId(sourceDocument, ContentConstants.VERSION_CURRENT))) {
			DocxUtil.importXml(is, null, tempDoc);
		}
	}

	@Override
	public String docExtension() { return "docx"; }

	// Inputs for the smart service
	@Input(required=Required.ALWAYS)
	@Name("SourceDocument")
	@DocumentDataType
	public void setSourceDocument(Long val) {
		sourceDocument = val;
	}
}
