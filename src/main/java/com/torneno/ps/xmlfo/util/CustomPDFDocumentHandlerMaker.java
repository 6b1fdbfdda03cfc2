/*
 * Plugs a font list into PDF output: the maker keeps the list it is built with and passes that
 * same list object to each CustomPDFDocumentHandler it creates for an intermediate-format context.
 */
package com.torneno.ps.xmlfo.util;

import java.util.List;

import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.pdf.PDFDocumentHandlerMaker;

/**
 * Makes PDF document handlers that embed the given fonts.
 */
public class CustomPDFDocumentHandlerMaker extends PDFDocumentHandlerMaker {
	private List<FontDocument> fonts;
	public CustomPDFDocumentHandlerMaker(List<FontDocument> fonts) {
		this.fonts = fonts;
	}
	@Override
	public IFDocumentHandler makeIFDocumentHandler(IFContext ifContext) {
		return new CustomPDFDocumentHandler(ifContext, fonts);
	}
}
