/*
 * Tests the DOCX-producing services and DocxUtil.merge. It covers XHTML import with and without a
 * style template, merging stored documents in input order, page and line separators, and dropping
 * header parts when they are not kept. Results are checked through the ordered list of texts that
 * body() reads from the produced file and, where needed, the raw document.xml markup.
 */
package com.torneno.ps.xmlfo.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.ps.xmlfo.util.DocxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.SectPr;
import org.junit.Test;

public class DocxJobsTest extends ServiceTestBase {
    /**
     * One heading, one paragraph whose class names the template style used in the styling test,
     * and two list items.
     */
    private static final String XHTML = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>Title</h1>"
            + "<p class=\"Fancy\">Some text</p><ul><li>one</li><li>two</li></ul></body></html>";

    /**
     * A fresh pair per call, each document holding one paragraph identified by its text.
     */
    private Long[] twoDocuments() throws Exception {
        return new Long[] { store("first.docx", docx("first")), store("second.docx", docx("second")) };
    }

    /**
     * The main part is marshalled to XML so tests can search for raw elements such as numPr and
     * pStyle.
     */
    private static String documentXml(File docx) throws Exception {
        MainDocumentPart mdp = WordprocessingMLPackage.load(docx).getMainDocumentPart();
        return XmlUtils.marshaltoString(mdp.getJaxbElement());
    }

    @Test
    public void docxFromXhtmlImportsHeadingsParagraphsAndLists() throws Exception {
        DocxFromXhtml service = toNewDocument(new DocxFromXhtml(cs));
        service.setSourceDocument(store("page.xhtml", XHTML));

        File result = run(service);

        assertEquals(Arrays.asList("Title", "Some text", "one", "two"), body(new FileInputStream(result)));
        // Each list item becomes a numbered paragraph, so two items give two numPr elements; the
        // split yields one piece more than the count.
        assertEquals(2, documentXml(result).split("<w:numPr>").length - 1);
    }

    @Test
    public void docxFromXhtmlWithStylingTakesTheTemplatesStylesAndDropsItsBody() throws Exception {
        // The template carries its own body text and a paragraph style Fancy added here; the
        // result must take the style but not the text.
        WordprocessingMLPackage template = docx("template body");
        template.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle().add((org.docx4j.wml.Style) XmlUtils.unmarshalString(
                "<w:style xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:type=\"paragraph\" w:styleId=\"Fancy\">"
                        + "<w:name w:val=\"Fancy\"/><w:rPr><w:color w:val=\"FF0000\"/></w:rPr></w:style>"));
        DocxFromXhtmlWithStyling service = toNewDocument(new DocxFromXhtmlWithStyling(cs));
        service.setSourceDocument(store("page.xhtml", XHTML));
        service.setTemplateDocument(store("template.docx", template));

        File result = run(service);

        assertEquals(Arrays.asList("Title", "Some text", "one", "two"), body(new FileInputStream(result)));
        // The class attribute on the XHTML paragraph turns into a paragraph style reference to the
        // template's Fancy.
        assertTrue(documentXml(result).contains("<w:pStyle w:val=\"Fancy\"/>"));
    }

    @Test
    public void docxMergeAppendsInInputOrder() throws Exception {
        DocxMerge service = toNewDocument(new DocxMerge(cs));
        service.setSourceDocuments(twoDocuments());

        // Sources are appended in the order of the id array.
        assertEquals(Arrays.asList("first", "second"), body(new FileInputStream(run(service))));
    }

    @Test
    public void docxMergeWithSeparatorPutsAPageBreakParagraphBetween() throws Exception {
        DocxMergeWithSeparator service = toNewDocument(new DocxMergeWithSeparator(cs));
        service.setSourceDocuments(twoDocuments());
        service.setSeparator("PAGE BREAK");

        // The separator shows up as its own entry between the two documents' texts.
        assertEquals(Arrays.asList("first", "PAGE BREAK", "second"), body(new FileInputStream(run(service))));
    }

    @Test
    public void docxMerge3DropsHeadersAndFootersWhenNotRetained() throws Exception {
        WordprocessingMLPackage first = docx("first");
        MainDocumentPart mdp = first.getMainDocumentPart();
        // Builds a header part, relates it to the main part, and references it as the default
        // header of the first document's first section.
        HeaderPart header = new HeaderPart();
        header.setJaxbElement((org.docx4j.wml.Hdr) XmlUtils.unmarshalString("<w:hdr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                + "<w:p><w:r><w:t>header</w:t></w:r></w:p></w:hdr>"));
        Relationship relationship = mdp.addTargetPart(header);
        HeaderReference reference = new HeaderReference();
        reference.setId(relationship.getId());
        reference.setType(HdrFtrRef.DEFAULT);
        first.getDocumentModel().getSections().get(0).getSectPr().getEGHdrFtrReferences().add(reference);
        DocxMerge3 service = toNewDocument(new DocxMerge3(cs));
        service.setSourceDocuments(new Long[] { store("first.docx", first), store("second.docx", docx("second")) });
        service.setSeparator("LINE BREAK");
        // With headers not retained, the merged final section must have no header or footer
        // references and no header relationship left.
        service.setRetainHeaderFooter(false);

        File result = run(service);

        assertEquals(Arrays.asList("first", "LINE BREAK", "second"), body(new FileInputStream(result)));
        MainDocumentPart merged = WordprocessingMLPackage.load(result).getMainDocumentPart();
        SectPr sectPr = merged.getJaxbElement().getBody().getSectPr();
        assertTrue(sectPr.getEGHdrFtrReferences().isEmpty());
        for (Relationship rel : merged.getRelationshipsPart().getRelationships().getRelationship()) {
            // The relationship type is passed as the failure message so an offending one is named.
            assertFalse(rel.getType(), rel.getType().endsWith("/header"));
        }
    }

    @Test
    public void noneUnknownAndNullSeparatorsAddNothing() throws Exception {
        // SEPARATOR_NONE, a name the merge does not recognise, and null each give the plain
        // concatenation; the separator serves as the assertion message, so a failure names its
        // case.
        for (String separator : new String[] { DocxUtil.SEPARATOR_NONE, "DOTTED LINE", null }) {
            // Each case uses a new target file and new source streams.
            File merged = tmp.newFile();
            Long[] sources = twoDocuments();
            DocxUtil.merge(merged, Arrays.asList(cs.getDocumentInputStream(sources[0]), cs.getDocumentInputStream(sources[1])), separator);
            assertEquals(separator, Arrays.asList("first", "second"), body(new FileInputStream(merged)));
        }
    }
}
