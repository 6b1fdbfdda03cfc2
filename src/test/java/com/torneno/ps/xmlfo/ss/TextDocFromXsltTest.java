/*
 * Checks that the text-output XSLT service transforms a stored XML document with a stored
 * stylesheet and one passed parameter, then saves the plain result as a new document. Inputs go in
 * through the base class's store and toNewDocument, the service runs through run, and the store is
 * then read back for content, extension and parent folder.
 */
package com.torneno.ps.xmlfo.ss;

import static org.junit.Assert.assertEquals;

import com.torneno.ps.xmlfo.types.XslParameter;
import com.torneno.suiteapi.content.ContentConstants;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TextDocFromXsltTest extends ServiceTestBase {
    static final String XML = "<people><p>Ann</p><p>Bob</p></people>";

    /**
     * Puts a root template into a version 1.0 stylesheet with the given output method and a title
     * parameter that defaults to the string none, so a result starting with none would mean the
     * parameter never reached the transform.
     */
    static String stylesheet(String method, String template) {
        return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><xsl:output method=\"" + method + "\"/>"
                + "<xsl:param name=\"title\" select=\"'none'\"/><xsl:template match=\"/\">" + template
                + "</xsl:template></xsl:stylesheet>";
    }

    /**
     * The service takes parameters as an array, so this returns one entry bound to the
     * stylesheet's title parameter.
     */
    static XslParameter[] title(String value) {
        XslParameter parameter = new XslParameter();
        parameter.setName("title");
        parameter.setValue(value);
        return new XslParameter[] { parameter };
    }

    @Test
    public void writesTheTransformsTextWithTheGivenExtension() throws Exception {
        TextDocFromXslt service = toNewDocument(new TextDocFromXslt(cs));
        service.setXmlDoc(store("people.xml", XML));
        // The title comes first, then a semicolon and the text of each p element, so title Staff
        // over the XML above gives Staff;Ann;Bob.
        service.setXslDoc(store("names.xsl", stylesheet("text",
                "<xsl:value-of select=\"$title\"/><xsl:for-each select=\"people/p\">;<xsl:value-of select=\".\"/></xsl:for-each>")));
        service.setXslParameters(title("Staff"));
        service.setDocExtension("csv");

        File result = run(service);

        assertEquals("Staff;Ann;Bob", new String(Files.readAllBytes(result.toPath()), "UTF-8"));
        assertEquals("csv", cs.download(service.getNewDocumentCreated(), ContentConstants.VERSION_CURRENT, false)[0].getExtension());
        // The parent must be the folder that toNewDocument set as the save folder.
        assertEquals(folder, cs.getVersion(service.getNewDocumentCreated(), ContentConstants.VERSION_CURRENT).getParent());
    }
}
