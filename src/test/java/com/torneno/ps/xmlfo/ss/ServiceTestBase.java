package com.torneno.ps.xmlfo.ss;

import static org.junit.Assert.assertEquals;

import com.torneno.host.FolderContentService;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.MessageContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs smart services as the host does, against the folder-backed content store.
 */
public abstract class ServiceTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected FolderContentService cs;
    protected Long folder;

    @Before
    public void createStore() throws Exception {
        cs = new FolderContentService(tmp.newFolder("store"));
        folder = cs.findOrCreateFolder("out");
    }

    /** Stores the text as a new document from a file of that name. */
    protected Long store(String fileName, String content) throws Exception {
        return store(fileName, content.getBytes(StandardCharsets.UTF_8));
    }

    protected Long store(String fileName, byte[] content) throws Exception {
        File file = new File(tmp.newFolder(), fileName);
        Files.write(file.toPath(), content);
        return cs.upload(file, null);
    }

    /** Asks for a new document named "result" in the folder, pausing on error. */
    protected <T extends AbstractDocumentGeneration> T toNewDocument(T service) {
        service.setCreateNewDocument(true);
        service.setNewDocumentName("result");
        service.setSaveInFolder(folder);
        service.setPauseOnError(true);
        return service;
    }

    /** Validates the service, expecting no error, and runs it. */
    protected void validateAndRun(AppianSmartService service) throws Exception {
        MessageContainer messages = new MessageContainer();
        service.validate(messages);
        assertEquals(Collections.emptyMap(), messages.getErrors());
        service.run();
    }

    /** Runs the service and returns the stored file of the document it created. */
    protected File run(AbstractDocumentGeneration service) throws Exception {
        validateAndRun(service);
        return stored(service.getNewDocumentCreated());
    }

    protected File stored(Long document) throws Exception {
        return cs.download(document, ContentConstants.VERSION_CURRENT, false)[0].accessAsReadOnlyFile();
    }

    /** The PDF's text, with runs of spaces made one and none at a line's end. */
    public static String pdfText(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document).replaceAll("[ \\t]+", " ").replace(" \n", "\n");
        }
    }
}
