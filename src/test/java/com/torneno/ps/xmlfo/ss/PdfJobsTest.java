/*
 * Tests the PDF-producing services: DOCX to PDF, including versioning, validation and a repeated
 * run, HTML and XSLT transformations to PDF with and without parameters, and XSL-FO with embedded
 * fonts. A last test runs two conversions at once to check that one run's fonts do not reach the
 * other. Results are judged by their extracted text and by the set of font names embedded in them.
 */
package com.torneno.ps.xmlfo.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torneno.ps.xmlfo.util.FontDocument;
import com.torneno.ps.xmlfo.util.XmlFoUtil;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.MessageContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.Test;

public class PdfJobsTest extends ServiceTestBase {
    /**
     * Font files are read from this system directory, so these tests need the DejaVu fonts
     * installed there.
     */
    private static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
    /**
     * An A4 page whose flow uses the DejaVuSans family, with a title block from $title and one
     * bold block per people/p entry, so both the regular and the bold face are used.
     */
    private static final String FO = "<fo:root><fo:layout-master-set><fo:simple-page-master master-name=\"A4\" page-width=\"210mm\""
            + " page-height=\"297mm\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
            + "<fo:page-sequence master-reference=\"A4\"><fo:flow flow-name=\"xsl-region-body\" font-family=\"DejaVuSans\">"
            + "<fo:block>Title <xsl:value-of select=\"$title\"/></fo:block><xsl:for-each select=\"people/p\">"
            + "<fo:block font-weight=\"bold\">Person <xsl:value-of select=\".\"/></fo:block></xsl:for-each></fo:flow></fo:page-sequence></fo:root>";

    /** The names of the fonts embedded in the PDF, without their subset prefix. */
    private static Set<String> embeddedFonts(File pdf) throws Exception {
        // A sorted set lets results be compared to expected sets regardless of page or resource
        // order.
        Set<String> fonts = new TreeSet<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            for (PDPage page : document.getPages()) {
                for (COSName name : page.getResources().getFontNames()) {
                    PDFont font = page.getResources().getFont(name);
                    // Only embedded fonts count, and the six-letter subset tag is removed:
                    // ABCDEF+DejaVuSans becomes DejaVuSans.
                    if (font.isEmbedded()) fonts.add(font.getName().replaceFirst("^[A-Z]{6}\\+", ""));
                }
            }
        }
        return fonts;
    }

    private Long[] twoDocuments() throws Exception {
        return new Long[] { store("first.docx", docx("First document")), store("second.docx", docx("Second document")) };
    }

    /**
     * PdfFromDocx is set up by hand with name and folder, which the rules test then removes one at
     * a time.
     */
    private PdfFromDocx pdfFromDocx(Long... sources) {
        PdfFromDocx service = new PdfFromDocx(cs);
        service.setSourceDocuments(sources);
        service.setCreateNewDocument(true);
        service.setNewDocumentName("result");
        service.setSaveInFolder(folder);
        return service;
    }

    private Long xml() throws Exception {
        return store("people.xml", TextDocFromXsltTest.XML);
    }

    private Long xsl(String method, String template) throws Exception {
        return store("page.xsl", TextDocFromXsltTest.stylesheet(method, template));
    }

    /**
     * The font file is stored as a document so services can receive it by id.
     */
    private Long font(String file) throws Exception {
        return store(file, Files.readAllBytes(Paths.get(FONTS, file)));
    }

    @Test
    public void pdfFromDocxRendersTheDocumentsInInputOrder() throws Exception {
        PdfFromDocx service = pdfFromDocx(twoDocuments());
        validateAndRun(service);
        // Each source document's text comes out on its own line, in input order.
        assertEquals("First document\nSecond document\n", pdfText(stored(service.getNewDocumentCreated())));
    }

    @Test
    public void pdfFromDocx3RendersTheDocumentsInInputOrder() throws Exception {
        PdfFromDocx3 service = toNewDocument(new PdfFromDocx3(cs));
        service.setSourceDocuments(twoDocuments());
        assertEquals("First document\nSecond document\n", pdfText(run(service)));
        // The descriptor count is taken after the first run, so anything opened once and kept is
        // already counted; a second run must leave the count unchanged, which relies on the
        // /proc/self/fd listing.
        int open = new File("/proc/self/fd").list().length;
        service.run();
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    @Test
    public void pdfFromDocxOwnRules() throws Exception {
        PdfFromDocx service = pdfFromDocx(twoDocuments());
        // The same validation sequence as the shared rules: name, then folder, then the existing
        // document once creation is off.
        service.setNewDocumentName(null);
        MessageContainer messages = new MessageContainer();
        service.validate(messages);
        assertEquals(Collections.singletonMap("NewDocumentName", "newdocumentname.missing"), messages.getErrors());
        service.setNewDocumentName("result");
        service.setSaveInFolder(null);
        messages = new MessageContainer();
        service.validate(messages);
        assertEquals(Collections.singletonMap("SaveInFolder", "saveinfolder.missing"), messages.getErrors());
        service.setCreateNewDocument(false);
        messages = new MessageContainer();
        service.validate(messages);
        assertEquals(Collections.singletonMap("ExistingDocument", "existingdocument.missing"), messages.getErrors());

        // The versioning run gives no description, so the first run's description survives, and
        // the new version's PDF holds only the third document's text.
        PdfFromDocx first = pdfFromDocx(twoDocuments());
        first.setNewDocumentDesc("kept description");
        validateAndRun(first);
        PdfFromDocx version = pdfFromDocx(store("third.docx", docx("Third document")));
        version.setCreateNewDocument(false);
        version.setExistingDocument(first.getNewDocumentCreated());
        validateAndRun(version);
        Content current = cs.getVersion(first.getNewDocumentCreated(), ContentConstants.VERSION_CURRENT);
        assertEquals("result", current.getName());
        assertEquals("kept description", current.getDescription());
        assertEquals("Third document\n", pdfText(stored(version.getNewDocumentCreated())));

        try {
            // An id the test never stored makes run throw with the helper's settings.
            pdfFromDocx(12345L).run();
            throw new AssertionError("no SmartServiceException");
        } catch (SmartServiceException expected) {
        }
    }

    @Test
    public void pdfFromDocxWithFontsEmbedsTheNamedFont() throws Exception {
        // Only the added paragraph asks for DejaVuSans, and the single font document supplies it,
        // so exactly that font is embedded.
        WordprocessingMLPackage docx = docx();
        docx.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString(
                "<w:p xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:r><w:rPr>"
                        + "<w:rFonts w:ascii=\"DejaVuSans\" w:hAnsi=\"DejaVuSans\"/></w:rPr><w:t>In DejaVu</w:t></w:r></w:p>"));
        PdfFromDocxWithFonts service = toNewDocument(new PdfFromDocxWithFonts(cs));
        service.setSourceDocument(store("fonted.docx", docx));
        service.setFontDocuments(new Long[] { font("DejaVuSans.ttf") });

        File pdf = run(service);

        assertEquals("In DejaVu\n", pdfText(pdf));
        assertEquals(Collections.singleton("DejaVuSans"), embeddedFonts(pdf));
    }

    @Test
    public void pdfFromHtml() throws Exception {
        PdfFromHtml service = toNewDocument(new PdfFromHtml(cs));
        service.setHtmlDocument(store("page.html", "<html><body><h1>Invoice 42</h1><p>Total due</p><ul><li>Paid</li></ul></body></html>"));
        // Heading, paragraph and list item each come out as one line.
        assertEquals("Invoice 42\nTotal due\nPaid\n", pdfText(run(service)));
    }

    @Test
    public void pdfFromHtmlInterruptedReportsAnError() throws Exception {
        PdfFromHtml service = toNewDocument(new PdfFromHtml(cs));
        service.setHtmlDocument(store("page.html", "<html><body><p>Total due</p></body></html>"));
        service.setPauseOnError(false);
        // With the interrupt flag set before the run, the service reports an error and creates
        // nothing; the finally block checks the flag is still set and clears it with
        // Thread.interrupted so later tests are not interrupted.
        Thread.currentThread().interrupt();
        try {
            service.run();
        } finally {
            assertTrue(Thread.interrupted());
        }
        assertTrue(service.getErrorOccurred());
        assertNull(service.getNewDocumentCreated());
    }

    @Test
    public void pdfFromHtmlTransformationPassesParameters() throws Exception {
        PdfFromHtmlTransformation service = toNewDocument(new PdfFromHtmlTransformation(cs));
        service.setXmlDoc(xml());
        service.setXslDoc(xsl("html", "<html><body><h1><xsl:value-of select=\"$title\"/></h1>"
                + "<xsl:for-each select=\"people/p\"><p><xsl:value-of select=\".\"/></p></xsl:for-each><ul><li>End</li></ul></body></html>"));
        // The parameter reaches the stylesheet as $title.
        service.setXslParameters(TextDocFromXsltTest.title("Staff"));
        assertEquals("Staff\nAnn\nBob\nEnd\n", pdfText(run(service)));
    }

    @Test
    public void pdfFromXslFoTransformationPassesParameters() throws Exception {
        PdfFromXslFoTransformation service = toNewDocument(new PdfFromXslFoTransformation(cs));
        service.setXmlDoc(xml());
        service.setXslDoc(xsl("xml", FO));
        service.setXslParameters(TextDocFromXsltTest.title("Staff"));
        assertEquals("Title Staff\nPerson Ann\nPerson Bob\n", pdfText(run(service)));
    }

    @Test
    public void pdfFromXslFoTransformationV1() throws Exception {
        PdfFromXslFoTransformationV1 service = toNewDocument(new PdfFromXslFoTransformationV1(cs));
        service.setXmlDoc(xml());
        service.setXslDoc(xsl("xml", FO));
        // V1 is given no parameters, and the title line shows none.
        assertEquals("Title none\nPerson Ann\nPerson Bob\n", pdfText(run(service)));
    }

    @Test
    public void pdfFromXslFoTransformationWithFontsEmbedsThemUnderTheFirstFontsName() throws Exception {
        PdfFromXslFoTransformationWithFonts service = toNewDocument(new PdfFromXslFoTransformationWithFonts(cs));
        service.setXmlDoc(xml());
        service.setXslDoc(xsl("xml", FO));
        Long regular = font("DejaVuSans.ttf"), bold = font("DejaVuSans-Bold.ttf");
        // Regular and bold documents are both embedded, each under its own name, with the bold
        // blocks taking the bold face.
        service.setFontDocument(regular);
        service.setFontBoldDocument(bold);
        File pdf = run(service);
        assertEquals("Title none\nPerson Ann\nPerson Bob\n", pdfText(pdf));
        assertEquals(new TreeSet<>(Arrays.asList("DejaVuSans", "DejaVuSans-Bold")), embeddedFonts(pdf));

        // After the font documents are deleted and the fields cleared, the same service still
        // renders and embeds no font at all.
        cs.delete(regular, false);
        cs.delete(bold, false);
        service.setFontDocument(null);
        service.setFontBoldDocument(null);
        File plain = run(service);
        assertEquals("Title none\nPerson Ann\nPerson Bob\n", pdfText(plain));
        assertEquals(Collections.emptySet(), embeddedFonts(plain));
    }

    @Test
    public void fontsOfARunningConversionStayOutOfAPlainOne() throws Exception {
        // reading opens once the font-embedding run starts reading its XML; plainDone holds that
        // read until the plain run has finished.
        CountDownLatch reading = new CountDownLatch(1), plainDone = new CountDownLatch(1);
        // Only the three-argument read is overridden to block, and the test relies on the
        // transformation reading through it.
        InputStream heldXml = new ByteArrayInputStream(TextDocFromXsltTest.XML.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                reading.countDown();
                try {
                    plainDone.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.read(b, off, len);
            }
        };
        List<FontDocument> fonts = Collections.singletonList(new FontDocument("DejaVuSans", "DejaVuSans.ttf", Paths.get(FONTS, "DejaVuSans.ttf").toUri(), "normal", 400));
        ExecutorService fonted = Executors.newSingleThreadExecutor();
        // The font-embedding conversion runs on its own thread and its output is discarded.
        Future<?> fontedRun = fonted.submit(() -> {
            XmlFoUtil.transformXslFoToPdfWithFonts(heldXml, new ByteArrayInputStream(TextDocFromXsltTest.stylesheet("xml", FO).getBytes(StandardCharsets.UTF_8)),
                    null, fonts, new ByteArrayOutputStream());
            return null;
        });
        try {
            // Once the fonted run is stopped inside its XML read, a plain conversion on this
            // thread must embed no fonts.
            reading.await();
            PdfFromXslFoTransformation service = toNewDocument(new PdfFromXslFoTransformation(cs));
            service.setXmlDoc(xml());
            service.setXslDoc(xsl("xml", FO));
            assertEquals(Collections.emptySet(), embeddedFonts(run(service)));
        } finally {
            // The held read is released even when the assertion fails, so the worker can finish
            // and the executor shut down.
            plainDone.countDown();
            fonted.shutdown();
        }
        // get rethrows any failure of the fonted run, so that run must also succeed.
        fontedRun.get();
    }
}
