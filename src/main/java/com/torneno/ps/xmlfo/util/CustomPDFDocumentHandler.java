/*
 * Extends the PDF document handler so that the configurator it returns holds the caller's font
 * list, which then supplies the custom font collection used in PDF rendering.
 */
package com.torneno.ps.xmlfo.util;

import java.util.List;

import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.pdf.PDFDocumentHandler;
import org.apache.fop.render.pdf.PDFRendererConfig;

public class CustomPDFDocumentHandler extends PDFDocumentHandler {
	private List<FontDocument> fonts;
	public CustomPDFDocumentHandler(IFContext context, List<FontDocument> fonts) {
		super(context);
		this.fonts = fonts;
	}
	/**
	 * Each call builds a new configurator from the user agent and a fresh PDF config parser,
	 * passing along the same list reference.
	 */
	public IFDocumentHandlerConfigurator getConfigurator() {
		return new CustomPDFRendererConfigurator(this.getUserAgent(),
				new PDFRendererConfig.PDFRendererConfigParser(),fonts);
	}
}
