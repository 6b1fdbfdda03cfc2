/*
 * Checks the WordprocessingML table markup that DocxFunctions.docxNColumnTable builds from a style
 * name, a header array and up to ten column arrays: the exact output for a small table, then the
 * default style, the ten-column limit, escaping and the error result.
 */
package com.torneno.ps.xmlfo.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DocxFunctionsTest {
    private final DocxFunctions functions = new DocxFunctions();

    /**
     * One cell of markup holding a single text run; row() wraps any number of these in a table
     * row.
     */
    private static final String CELL = "<w:tc><w:p><w:r><w:t>%s</w:t></w:r></w:p></w:tc>";

    private static String row(String... cells) {
        StringBuilder row = new StringBuilder("<w:tr>");
        for (String cell : cells) {
            row.append(String.format(CELL, cell));
        }
        return row.append("</w:tr>").toString();
    }

    private String table(String style, String[] headers, String[]... columns) {
        // The function takes exactly ten column parameters, so unused slots are passed as null;
        // more than ten columns would overflow this array copy.
        String[][] all = new String[10][];
        System.arraycopy(columns, 0, all, 0, columns.length);
        return functions.docxNColumnTable(null, style, headers, all[0], all[1], all[2], all[3], all[4], all[5], all[6], all[7], all[8], all[9]);
    }

    @Test
    public void docxNColumnTableWritesAHeaderRowAndARowPerEntry() {
        // The fragment closes an open text, run and paragraph and reopens them at its end, so it
        // can sit inside a text run. "Light Grid" is written with its space removed, and the
        // second row gets an empty second cell because the second column has only one entry.
        assertEquals("</w:t> </w:r></w:p><w:tbl> <w:tblPr><w:tblStyle w:val=\"LightGrid\" /><w:tblW w:w=\"0\" w:type=\"auto\" />"
                + "<w:tblLook w:val=\"04A0\" /> </w:tblPr> <w:tr>" + String.format(CELL, "Name") + String.format(CELL, "Age") + "</w:tr>"
                + row("Ann", "31") + row("Bob", "") + "</w:tbl><w:p><w:r><w:t>",
                table("Light Grid", new String[] { "Name", "Age" }, new String[] { "Ann", "Bob" }, new String[] { "31" }));
    }

    @Test
    public void docxNColumnTableRules() {
        // A null style falls back to TableNormal.
        assertTrue(table(null, new String[] { "A" }, new String[] { "x" }).contains("<w:tblStyle w:val=\"TableNormal\" />"));

        String[] twelve = new String[12];
        String[][] columns = new String[10][];
        for (int i = 0; i < 12; i++) {
            twelve[i] = "H" + i;
        }
        for (int i = 0; i < 10; i++) {
            columns[i] = new String[] { "c" + i };
        }
        String wide = table("S", twelve, columns);
        // Twelve headers and ten one-entry columns give 20 cells: the header row stops at ten, H0
        // to H9, and the single data row has ten. Splitting on the tag leaves one piece more than
        // the tag's count.
        assertEquals(20, wide.split("<w:tc>").length - 1);
        assertTrue(wide.contains(String.format(CELL, "H9") + "</w:tr>"));
        assertTrue(wide.contains(String.format(CELL, "c9") + "</w:tr>"));

        // Ampersands and angle brackets are escaped in header and data cells alike.
        assertTrue(table("S", new String[] { "R&D" }, new String[] { "<b>" }).contains(String.format(CELL, "R&amp;D") + "</w:tr>" + row("&lt;b&gt;")));

        // Null headers make the whole result this message instead of markup.
        assertEquals("There was an error generating this table", table("S", null, new String[] { "x" }));
    }
}
