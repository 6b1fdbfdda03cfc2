/*
 * Builds WordprocessingML table markup as a string for use inside an expression. The text first
 * closes the caller's open text element, run and paragraph. It then emits a table with a header
 * row and one body row per entry of the first column. Finally it reopens a paragraph, run and text
 * element so the surrounding markup stays balanced. docxNColumnTable normalises the style name,
 * composeTableHeader writes the table properties and header row, and getValue escapes each body
 * cell, with the fixed tag constants as the only shared state.
 */
package com.torneno.ps.xmlfo.expr;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.HiddenCategory;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.google.common.xml.XmlEscapers;

import org.apache.log4j.Logger;

/**
 * Utility functions to generate docx strings.
 *
 */
@HiddenCategory
@Deprecated
public class DocxFunctions {
	
	private static final Logger LOG = Logger.getLogger(DocxFunctions.class);
	
	// Cached tags for constructing a table
	private static final String TABLE_OPENER_OPEN  = "</w:t> </w:r></w:p>" +
			"<w:tbl> " +
			"<w:tblPr><w:tblStyle w:val=\"";	
	/**
	 * The header row's <w:tr> opens here and is closed by composeTableHeader after the header
	 * cells.
	 */
	private static final String TABLE_OPENER_CLOSE = "\" /><w:tblW w:w=\"0\" w:type=\"auto\" /><w:tblLook w:val=\"04A0\" /> </w:tblPr> <w:tr>";
	private static final String TABLE_CLOSER       = "</w:tbl><w:p><w:r><w:t>"; // reopens the "<w:p><w:r><w:t>" closed by TABLE_OPENER_OPEN
	/**
	 * Both row openers are the same string, so odd and even rows produce identical markup.
	 */
	private static final String ROW_OPENER_ODD     = "<w:tr>";
	private static final String ROW_OPENER_EVEN	   = "<w:tr>";
	private static final String ROW_CLOSER 		   = "</w:tr>";
	private static final String CELL_OPENER		   = "<w:tc><w:p><w:r><w:t>";
	private static final String CELL_CLOSER		   = "</w:t></w:r></w:p></w:tc>";
		
	/**
	 * Generates a table in docx format. 
	 * Can generate any number of columns up to 10.
	 * One row is generated per entry of column1; shorter columns are padded with empty cells.
	 * Does not know how to generate rows that are spaced across multiple columns.
	 */
	@Function
	public String docxNColumnTable(
					ServiceContext sc
					, @Parameter String tableStyle
					, @Parameter String[] columnHeaders
					, @Parameter String[] column1
					, @Parameter(required=false) String[] column2
					, @Parameter(required=false) String[] column3
					, @Parameter(required=false) String[] column4
					, @Parameter(required=false) String[] column5
					, @Parameter(required=false) String[] column6
					, @Parameter(required=false) String[] column7
					, @Parameter(required=false) String[] column8
					, @Parameter(required=false) String[] column9
					, @Parameter(required=false) String[] column10
					) {
		
		// A null style falls back to TableNormal; otherwise spaces are removed, so "Light Grid"
		// becomes "LightGrid".
		if (tableStyle==null) {
			tableStyle="TableNormal";
		} else {
			tableStyle=tableStyle.replace(" ", "");
		}
		
		try {	
			// The header count sets the column count, capped at 10: 12 headers give 10 columns,
			// while 3 headers give cells from column1 to column3 only and the remaining column
			// arrays are ignored.
			int numColumns=columnHeaders.length>10?10:columnHeaders.length;
			StringBuffer tableHTML = composeTableHeader(tableStyle, columnHeaders, numColumns);
			
			// The row count comes from column1 alone; entries in longer columns beyond
			// column1.length are dropped.
			for (int r=0; r<column1.length; r++) {
				if (r%2 > 0) {
					tableHTML.append(ROW_OPENER_ODD);
				} else {
					tableHTML.append(ROW_OPENER_EVEN);
				}
				// A null column array within numColumns makes getValue throw, which the catch
				// below turns into the error text.
				if (numColumns > 0) {
					tableHTML.append(CELL_OPENER);
					tableHTML.append(getValue(column1, r));	
					tableHTML.append(CELL_CLOSER);
				}
				if (numColumns > 1) {
					tableHTML.append(CELL_OPENER);
					tableHTML.append(getValue(column2, r));					
					tableHTML.append(CELL_CLOSER);
				}
				if (numColumns > 2) {
					tableHTML.append(CELL_OPENER);
					tableHTML.append(getValue(column3, r));					
					tableHTML.append(CELL_CLOSER);
				}
				if (numColumns > 3) {
					tableHTML.append(CELL_OPENER);
					tableHTML.append(getValue(column4, r));					
					tableHTML.append(CELL_CLOSER);
				}
				if (numColumns > 4) {
					tableHTML.append(CELL_OPENER);
					tableHTML.append(getValue(column5, r));					
					tableHTML.append(CELL_CLOSER);
				}
				if (numColumns > 5) {
					tableHTML.append(CELL_OPENER);
					tableHTML.append(getValue(column6, r));					
					tableHTML.append(CELL_CLOSER);
				}
				if (numColumns > 6) {
					tableHTML.append(CELL_OPENER);
					tableHTML.append(getValue(column7, r));					
					tableHTML.append(CELL_CLOSER);
				}
				if (numColumns > 7) {
					tableHTML.append(CELL_OPENER);
					tableHTML.append(getValue(column8, r));					
					tableHTML.append(CELL_CLOSER);
				}
				if (numColumns > 8) {
					tableHTML.append(CELL_OPENER);
					tableHTML.append(getValue(column9, r));					
					tableHTML.append(CELL_CLOSER);
				}
				if (numColumns > 9) {
					tableHTML.append(CELL_OPENER);
					tableHTML.append(getValue(column10, r));					
					tableHTML.append(CELL_CLOSER);
				}
				tableHTML.append(ROW_CLOSER);
			}			
			tableHTML.append(TABLE_CLOSER);	
			return tableHTML.toString();
		} catch (Exception e) {
			LOG.error(e,e);
			return "There was an error generating this table";
		}
	}

	/**
	 * Returns "" for a row past the end of the column and for a null entry, else the entry escaped
	 * as XML text.
	 */
	private String getValue(String[] column, int row) {
		if (row >= column.length) {
			return "";
		} else {
			return column[row]==null?"":XmlEscapers.xmlContentEscaper().escape(column[row]);
		}
	}

	
	
	/**
	 * Writes the table opener with the style, then one escaped header cell per column; a null
	 * header becomes the text "null" through String.valueOf.
	 */
	private static StringBuffer composeTableHeader(String tableStyle, String[] columnHeaders, int numCols) {
		StringBuffer tableHTML = new StringBuffer(TABLE_OPENER_OPEN);
		tableHTML.append(tableStyle);
		tableHTML.append(TABLE_OPENER_CLOSE);
		for (int i=0; i<numCols; i++) {
			tableHTML.append(CELL_OPENER);
			tableHTML.append(XmlEscapers.xmlContentEscaper().escape(String.valueOf(columnHeaders[i])));
			tableHTML.append(CELL_CLOSER);			
		}
		tableHTML.append(ROW_CLOSER);
		return tableHTML;
	}
}
