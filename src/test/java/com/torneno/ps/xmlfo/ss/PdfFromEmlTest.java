/*
 * Runs PdfFromEml on stored .eml text. One case uses the full HTML message from
 * MimeMessageConverterTest, whose header lines, body and inline image must all reach the PDF. The
 * other uses a message whose charset cannot be decoded, which must end in a reported error with no
 * document created.
 */
package com.torneno.ps.xmlfo.ss;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.zalrevex.mimeparser.MimeMessageConverterTest;

public class PdfFromEmlTest extends ServiceTestBase {
    @Test
    public void rendersHeadersBodyAndInlineImage() throws Exception {
        PdfFromEml service = toNewDocument(new PdfFromEml(cs));
        service.setSourceDocument(store("mail.eml", MimeMessageConverterTest.HTML_EML));

        File pdf = run(service);

        String text = pdfText(pdf);
        // Several expected lines contain accented characters, which the converter writes as
        // character references, so matching them shows the references survived rendering; only the
        // start of the Date line is checked.
        for (String expected : new String[] { "From: \"Ren\u00e9\" <rene@example.com>", "To: Bob <bob@example.com>",
                "Cc: Carol <carol@example.com>", "Subject: Caf\u00e9 report", "Date: Mon, 7 Dec 2026", "Hello caf\u00e9" }) {
            assertTrue(text, text.contains(expected));
        }
        try (PDDocument document = PDDocument.load(pdf)) {
            // Renders page 0 and scans every pixel for one exact ARGB value; finding it is the
            // only evidence that the cid reference became a drawable file.
            BufferedImage page = new PDFRenderer(document).renderImage(0);
            boolean red = false;
            for (int x = 0; x < page.getWidth(); x++) {
                for (int y = 0; y < page.getHeight(); y++) {
                    red |= page.getRGB(x, y) == 0xffc80000;
                }
            }
            assertTrue("the inline image is not drawn", red);
        }
    }

    @Test
    public void reportsAMessageItCannotConvert() throws Exception {
        PdfFromEml service = toNewDocument(new PdfFromEml(cs));
        // The undecodable charset makes conversion fail; pauseOnError false turns that into the
        // error flag instead of an exception.
        service.setSourceDocument(store("mail.eml", "Subject: x\nContent-Type: text/plain; charset=x-unknown\n\nhello\n"));
        service.setPauseOnError(false);
        service.run();
        assertTrue(service.getErrorOccurred());
        assertNull(service.getNewDocumentCreated());
    }
}
