/*
 * Smart service that opens the current version of each source document and hands the streams to
 * DocxUtil.merge, which writes the combined docx into the temporary file that
 * AbstractDocumentGeneration then stores.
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

@PaletteInfo(paletteCategory="#Deprecated#", palette="#Deprecated#")
@Order({
    "SourceDocuments"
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
@Deprecated
public class DocxMerge extends AbstractDocumentGeneration {
    private Long[] sourceDocuments;

    public DocxMerge(ContentService cs) {
        super(cs);
    }

    @Override
    public void runSmartService(File tempDoc) throws Exception {
        List<InputStream> fileList = new ArrayList<>();
        try {
            // Streams are added in array order, so the list passed to merge follows the
            // SourceDocuments order; a null array throws here and is handled by the base class's
            // run.
            for (int i=0; i<sourceDocuments.length; i++) {
                fileList.add(cs.getDocumentInputStream(cs.getVersionId(sourceDocuments[i], ContentConstants.VERSION_CURRENT)));
            }
            DocxUtil.merge(tempDoc, fileList);
        } finally {
            // Closes every stream opened so far, including when opening a later one or merging
            // fails; closeQuietly ignores close errors so that one cannot hide the original
            // exception.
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
}
