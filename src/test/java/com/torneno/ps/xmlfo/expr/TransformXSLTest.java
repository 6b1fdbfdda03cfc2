/*
 * Tests TransformXSL.xslTransform, which takes XML and a stylesheet as strings and returns the
 * result as a string. A text-output stylesheet must print a greeting followed by the name
 * element's value, and a truncated stylesheet must end in the exception type declared on the test.
 */
package com.torneno.ps.xmlfo.expr;

import static org.junit.Assert.assertEquals;

import com.torneno.suiteapi.common.exceptions.AppianException;

import org.junit.Test;

public class TransformXSLTest {
    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"text\"/><xsl:template match=\"/\">Hello <xsl:value-of select=\"name\"/></xsl:template></xsl:stylesheet>";

    @Test
    public void xslTransformReturnsTheTransformedString() throws Exception {
        assertEquals("Hello Ann", new TransformXSL().xslTransform(null, "<name>Ann</name>", XSL));
    }

    @Test(expected = AppianException.class)
    public void aBadStylesheetThrowsAppianException() throws Exception {
        new TransformXSL().xslTransform(null, "<name>Ann</name>", "<xsl:stylesheet");
    }
}
