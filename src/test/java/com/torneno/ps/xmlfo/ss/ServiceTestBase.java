package com.torneno.ps.xmlfo.ss;

import static org.junit.Assert.assertEquals;

import com.torneno.host.FolderContentService;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.MessageContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.docx4j.TextUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.P;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs smart services as the host does, against the folder-backed content store.
 */
public abstract class ServiceTestBase {
    /**
     * A fresh folder per test, removed afterwards, so every test starts with an empty store and no
     * files left by another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected FolderContentService cs;
    protected Long folder;

    @Before
    public void createStore() throws Exception {
        // The store is made anew before each test, so ids and the "out" folder never carry over
        // from one test to the next.
        cs = new FolderContentService(tmp.newFolder("store"));
        folder = cs.findOrCreateFolder("out");
    }

    /** Stores the text as a new document from a file of that name. */
    protected Long store(String fileName, String content) throws Exception {
        return store(fileName, content.getBytes(StandardCharsets.UTF_8));
    }

    protected Long store(String fileName, byte[] content) throws Exception {
        // Each call writes into its own new folder, so storing two documents under one file name
        // never overwrites the first source file before it is uploaded.
        File file = new File(tmp.newFolder(), fileName);
        Files.write(file.toPath(), content);
        // No folder is given, so the document has no parent; upload names it after the file name
        // without its extension.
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
        // Comparing with an empty map, rather than asserting emptiness, puts any errors found into
        // the failure message.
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

    /** A DOCX with one paragraph of each text. */
    protected static WordprocessingMLPackage docx(String... paragraphs) throws Exception {
        WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
        for (String text : paragraphs) {
            docx.getMainDocumentPart().addParagraphOfText(text);
        }
        return docx;
    }

    protected Long store(String fileName, WordprocessingMLPackage docx) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        docx.save(bytes);
        return store(fileName, bytes.toByteArray());
    }

    /**
     * The body of a DOCX, an entry a paragraph: its text, or PAGE BREAK or LINE BREAK for a
     * paragraph of a break; an appended document's paragraphs stand in its place. Anything else
     * is named by its class.
     */
    public static List<String> body(InputStream docx) throws Exception {
        MainDocumentPart mdp = WordprocessingMLPackage.load(docx).getMainDocumentPart();
        List<String> body = new ArrayList<>();
        for (Object element : mdp.getContent()) {
            // Body elements can come wrapped in JAXB elements; unwrapping first lets the
            // instanceof checks below see the paragraph or chunk itself.
            element = XmlUtils.unwrap(element);
            if (element instanceof CTAltChunk) {
                // The chunk's bytes are loaded as a DOCX package by the recursive call, so every
                // appended chunk must itself be a DOCX.
                BinaryPart chunk = (BinaryPart) mdp.getRelationshipsPart().getPart(((CTAltChunk) element).getId());
                body.addAll(body(new ByteArrayInputStream(chunk.getBytes())));
            } else if (element instanceof P) {
                String xml = XmlUtils.marshaltoString(element);
                // Page break is tested first, so a paragraph holding both kinds of break reads
                // PAGE BREAK, and a break paragraph's text is dropped. The match is on the
                // marshalled XML text, with its w: prefix.
                body.add(xml.contains("<w:br w:type=\"page\"/>") ? "PAGE BREAK" : xml.contains("<w:br/>") ? "LINE BREAK" : TextUtils.getText(element));
            } else {
                body.add(element.getClass().getSimpleName());
            }
        }
        return body;
    }

    /** The PDF's text, with runs of spaces made one and none at a line's end. */
    public static String pdfText(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            // Tabs and spaces collapse to one space before trailing spaces are removed, so "a  \tb
            // \n" becomes "a b\n". Newlines are left as they are.
            return new PDFTextStripper().getText(document).replaceAll("[ \\t]+", " ").replace(" \n", "\n");
        }
    }
}
