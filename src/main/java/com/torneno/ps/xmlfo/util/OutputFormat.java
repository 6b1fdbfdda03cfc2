/*
 * Names five output formats: PDF, RTF, XMLIF, PS and PNG.
 */
package com.torneno.ps.xmlfo.util;

public enum OutputFormat
{
    PDF, RTF, XMLIF, PS, PNG;
}
