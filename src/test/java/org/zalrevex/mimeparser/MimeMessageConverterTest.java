/*
 * Converts two hand-built MIME messages to PDF through MimeMessageConverter, then checks the PDF's
 * text, whether headers show, and where attachments are written. The PDF is read back with pdfText
 * from the service test base, which folds runs of spaces and so keeps the text comparisons exact.
 * The plain message runs with headers shown and an attachment folder, and the HTML message runs
 * with headers hidden and no folder.
 */
package org.zalrevex.mimeparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.torneno.ps.xmlfo.ss.ServiceTestBase.pdfText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MimeMessageConverterTest {
    /** A 2x2 red PNG. */
    static final String RED_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4wcAARAwQCgAZDgMhfGVi9QAAAABJRU5ErkJggg==";

    /**
     * Encoded-word From and Subject headers over a multipart/related body: quoted-printable HTML,
     * where =3D stands for an equals sign, refers by cid to the inline PNG part whose Content-ID
     * is logo@x.
     */
    public static final String HTML_EML = "From: =?UTF-8?Q?Ren=C3=A9?= <rene@example.com>\r\nTo: Bob <bob@example.com>\r\n"
            + "Cc: Carol <carol@example.com>\r\nSubject: =?UTF-8?Q?Caf=C3=A9_report?=\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\n"
            + "MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"XX\"\r\n\r\n--XX\r\n"
            + "Content-Type: text/html; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
            + "<html><head><meta charset=3D\"utf-8\"></head><body><p>Hello caf=C3=A9</p><img width=3D\"200\" height=3D\"100\" src=3D\"cid:logo@x\"></body></html>\r\n"
            + "--XX\r\nContent-Type: image/png\r\nContent-ID: <logo@x>\r\nContent-Disposition: inline; filename=\"logo.png\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\n" + RED_PNG + "\r\n--XX--\r\n";

    /**
     * Multipart/mixed with a quoted-printable body that holds accented letters and the characters
     * < and &, followed by a text/plain part marked as an attachment named notes.txt.
     */
    static final String PLAIN_EML = "From: Ann <ann@example.com>\r\nTo: Bob <bob@example.com>\r\nSubject: Plain note\r\n"
            + "Date: Tue, 8 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"YY\"\r\n\r\n"
            + "--YY\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
            + "Line one =C3=A9t=C3=A9\r\nLine two <tag> & more\r\n"
            + "--YY\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=\"notes.txt\"\r\n\r\nattached text\r\n--YY--\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both calls write to the same out.pdf, so each conversion overwrites the one before. The
     * saved list is filled by the converter with the paths of the attachments it writes.
     */
    private String convert(String eml, boolean hideHeaders, File attachments, List<String> saved) throws Exception {
        File pdf = new File(tmp.getRoot(), "out.pdf");
        // The message goes in as US-ASCII bytes, since its quoted-printable and base64 encodings
        // keep every character within ASCII.
        MimeMessageConverter.convertToPdf(new ByteArrayInputStream(eml.getBytes(StandardCharsets.US_ASCII)), pdf.getPath(), true,
                hideHeaders, attachments, saved);
        // The converter also leaves an HTML file named after the PDF next to it, and this check
        // requires that file.
        assertTrue(new File(tmp.getRoot(), "out.html").exists());
        return pdfText(pdf);
    }

    @Test
    public void convertsBodiesHeadersAndAttachments() throws Exception {
        File attachments = tmp.newFolder("attachments");
        List<String> saved = new ArrayList<>();
        String plain = convert(PLAIN_EML, false, attachments, saved);
        assertTrue(plain, plain.contains("Subject: Plain note"));
        // The two body lines must keep their line break and their decoded accents, and < and &
        // must appear in the PDF as plain characters.
        assertTrue(plain, plain.contains("Line one \u00e9t\u00e9\nLine two <tag> & more"));
        File notes = new File(attachments, "notes.txt");
        // Only notes.txt counts as a saved attachment, stored under its own file name in the given
        // folder, so the body part never lands in the list.
        assertEquals(Collections.singletonList(notes.getAbsolutePath()), saved);
        assertEquals("attached text", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.US_ASCII));

        // With headers hidden, no Subject text may appear anywhere, while the quoted-printable
        // HTML body must still decode to café.
        String html = convert(HTML_EML, true, null, new ArrayList<>());
        assertTrue(html, html.contains("Hello caf\u00e9"));
        assertFalse(html, html.contains("Subject"));
    }
}
