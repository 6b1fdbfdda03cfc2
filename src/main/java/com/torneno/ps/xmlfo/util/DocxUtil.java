/*
 * Converts Word packages with docx4j in three ways. It renders a docx stream to PDF, optionally
 * adding caller fonts to the font mapper. It merges several docx streams into the first one,
 * appending each as an embedded alt chunk part after an optional line or page break, and can strip
 * headers and footers. It also imports XHTML into a new package or into a template whose body is
 * emptied while its styles are kept as CSS. These methods share only the static WML object factory
 * and a cached stylesheet on each loaded package.
 */
package com.torneno.ps.xmlfo.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.docx4j.Docx4J;
import org.docx4j.TraversalUtil;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.convert.in.xhtml.renderer.DocxRenderer;
import org.docx4j.convert.out.html.HtmlCssHelper;
import org.docx4j.finders.SectPrFinder;
import org.docx4j.fonts.BestMatchingMapper;
import org.docx4j.fonts.PhysicalFont;
import org.docx4j.fonts.PhysicalFonts;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.SectPr;

public class DocxUtil {
    private static final Logger LOG = Logger.getLogger(DocxUtil.class);

    /**
     * One shared factory creates the breaks, runs, paragraphs and alt chunks for every merge.
     */
    private static ObjectFactory factory = Context.getWmlObjectFactory();

    /**
     * Separator values are compared after toUpperCase, so "page break" matches as well; a null or
     * unknown separator adds no break.
     */
    public static final String SEPARATOR_NONE = "NONE";
    public static final String SEPARATOR_PAGE_BREAK = "PAGE BREAK";
    public static final String SEPARATOR_LINE_BREAK = "LINE BREAK";

    /**
     * Opens the output file with FileOutputStream and always closes the input stream once the
     * package is loaded.
     */
    public static void docxToPdf(InputStream inputFile, File outputFile, List<FontDocument> fonts) throws IOException, Docx4JException {
        BestMatchingMapper mapper = new BestMatchingMapper();
        if (fonts != null) {
            for (FontDocument font : fonts) {
                // A font whose lower-cased name is already known to PhysicalFonts is skipped, so
                // it is not put into this call's new mapper either.
                if (PhysicalFonts.get(font.getName().toLowerCase()) == null) {
                    PhysicalFonts.addPhysicalFonts(font.getName(), font.getUri());
                    for (PhysicalFont pf : PhysicalFonts.getPhysicalFont(font.getName(), font.getUri())) {
                        mapper.put(font.getName(), pf);
                    }
                }
            }
        }
        try (InputStream is = inputFile) {
            WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(is);
            try {
                // Any Throwable from setting the mapper is logged and rethrown as a
                // Docx4JException, so callers only handle the declared types.
                wordMLPackage.setFontMapper(mapper);
            } catch (Throwable t) {
                LOG.error(t);

                throw new Docx4JException("Font Mapping", t);
            }

            try (OutputStream out = new FileOutputStream(outputFile)) {
                Docx4J.toPDF(wordMLPackage, out);
            }
        }
    }

    /**
     * Defaults: no separator, and headers and footers are kept.
     */
    public static void merge(File tempDoc, List<InputStream> fileList) throws IOException, Docx4JException {
        merge(tempDoc, fileList, null, Boolean.TRUE);
    }

    public static void merge(File tempDoc, List<InputStream> fileList, String separator) throws IOException, Docx4JException {
        merge(tempDoc, fileList, separator, Boolean.TRUE);
    }

    public static void merge(File tempDoc, List<InputStream> fileList, String separator, Boolean retainHeaderFooter) throws Docx4JException {
        // The first stream becomes the target that every other document is appended to. An empty
        // list throws IndexOutOfBoundsException, and a null retainHeaderFooter fails on unboxing
        // below.
        WordprocessingMLPackage target = WordprocessingMLPackage.load(fileList.get(0));
        MainDocumentPart mdp = target.getMainDocumentPart();
        // Starting at 1 puts breaks only between documents: for three inputs, a break comes before
        // the second and before the third.
        for (int i = 1; i < fileList.size(); i++) {
            InputStream is = null;
            try {
                is = fileList.get(i);
                appendDocx(mdp, is, i, separator);
            } finally {
                // Each appended stream is closed here even when appending fails; the first stream
                // is not closed by this loop.
                IOUtils.closeQuietly(is);
            }
        }
        // Stripping runs after all appends, so it covers the merged body's section properties.
        if (!retainHeaderFooter.booleanValue()) {
            removeHeaderAndFooter(mdp);
        }
        target.save(tempDoc);
    }

    private static void appendDocx(MainDocumentPart mdp, InputStream is, int chunkNum, String separator)
            throws Docx4JException {
        if ((separator != null) && (!separator.toUpperCase().equals(SEPARATOR_NONE))) {
            if (separator.toUpperCase().equals(SEPARATOR_LINE_BREAK)) {
                Br lineBr = factory.createBr();
                addBreak(mdp, lineBr);
            } else if (separator.toUpperCase().equals(SEPARATOR_PAGE_BREAK)) {
                Br pageBr = factory.createBr();
                pageBr.setType(STBrType.PAGE);
                addBreak(mdp, pageBr);
            }
        }
        // A random UUID in the part name stops two appended documents from clashing on the same
        // part name.
        AlternativeFormatInputPart afiPart = new AlternativeFormatInputPart(new PartName(
                "/part" + UUID.randomUUID().toString() + ".docx"));
        afiPart.setContentType(new ContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"));

        afiPart.setBinaryData(is);
        Relationship altChunkRel = mdp.addTargetPart(afiPart);

        // The alt chunk points to the new part through the relationship id, and it is added after
        // any break so that the separator comes first.
        CTAltChunk chunk = factory.createCTAltChunk();
        chunk.setId(altChunkRel.getId());
        mdp.addObject(chunk);
    }

    /**
     * A break stands in a run of its own paragraph, since the body takes no bare break.
     */
    private static void addBreak(MainDocumentPart mdp, Br br) {
        R run = factory.createR();
        run.getContent().add(br);
        P paragraph = factory.createP();
        paragraph.getContent().add(run);
        mdp.getContent().add(paragraph);
    }

    /**
     * Clears the header and footer references in every section property found in the body, then
     * drops the matching relationships.
     */
    private static void removeHeaderAndFooter(MainDocumentPart mdp) {
        SectPrFinder finder = new SectPrFinder(mdp);
        new TraversalUtil(mdp.getContent(), finder);
        for (SectPr sectPr : finder.getSectPrList()) {
            sectPr.getEGHdrFtrReferences().clear();
        }
        // Matches are collected first and removed afterwards, because removing while iterating the
        // live relationship list would break the loop.
        List<Relationship> hfRels = new ArrayList<>();
        for (Relationship rel : mdp.getRelationshipsPart().getRelationships().getRelationship()) {
            if ((rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/header")) || (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer"))) {
                hfRels.add(rel);
            }
        }
        for (Relationship rel : hfRels) {
            mdp.getRelationshipsPart().removeRelationship(rel);
        }
    }

    public static void importXml(InputStream sourceFile, InputStream templateFile, File outFile) throws JAXBException, Docx4JException, FileNotFoundException {
        WordprocessingMLPackage wordMLPackage = null;
        String templCss = null;

        // Without a template, a blank package gets the default numbering definitions, so imported
        // lists have numbering to refer to.
        if (templateFile == null) {
            wordMLPackage = WordprocessingMLPackage.createPackage();
            NumberingDefinitionsPart ndp = new NumberingDefinitionsPart();
            wordMLPackage.getMainDocumentPart().addTargetPart(ndp);
            ndp.unmarshalDefaultNumbering();
        } else {
            wordMLPackage = WordprocessingMLPackage.load(templateFile);
            // The template's styles are turned into CSS so that the XHTML renderer can match the
            // imported content to them.
            templCss = stylesToCSS(wordMLPackage);
        }
        XHTMLImporterImpl importer = new XHTMLImporterImpl(wordMLPackage);
        importer.setHyperlinkStyle("Hyperlink");
        if (templCss != null) {
            importer.setRenderer(new DocxRenderer(templCss));
        }
        try {
            if (templateFile != null) {
                // Only the template's body content is removed; its styles and other parts remain,
                // and the imported content takes the body's place.
                wordMLPackage.getMainDocumentPart().getContent().removeAll(wordMLPackage.getMainDocumentPart().getContent());
            }
            wordMLPackage.getMainDocumentPart().getContent().addAll(importer.convert(sourceFile, null));
        } finally {
            // The source stream is closed even when conversion fails; the template stream is left
            // to the caller.
            IOUtils.closeQuietly(sourceFile);
        }
        wordMLPackage.save(outFile);
    }

    /**
     * The CSS is built only once per package and then stored on the style definitions part, so
     * later calls reuse it.
     */
    private static String stylesToCSS(WordprocessingMLPackage wordMLPackage) {
        String css = wordMLPackage.getMainDocumentPart().getStyleDefinitionsPart().getCss();
        if (css == null) {
            StringBuilder result = new StringBuilder();
            HtmlCssHelper.createCssForStyles(wordMLPackage, wordMLPackage.getMainDocumentPart().getStyleTree(), result);

            css = result.toString();
            wordMLPackage.getMainDocumentPart().getStyleDefinitionsPart().setCss(css);
        }
        return css;
    }
}
