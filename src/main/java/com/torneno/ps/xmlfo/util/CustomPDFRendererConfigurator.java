/*
 * Builds the custom font collection for PDF rendering from a list of font documents. Each font is
 * registered under the first font's name but keeps its own style and weight, so together the list
 * acts as the variants of a single family. A font whose entry throws is printed and left out, and
 * the rest go into one collection.
 */
package com.torneno.ps.xmlfo.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.io.InternalResourceResolver;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.EmbeddingMode;
import org.apache.fop.fonts.EncodingMode;
import org.apache.fop.fonts.FontCollection;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.FontUris;
import org.apache.fop.render.RendererConfig;
import org.apache.fop.render.pdf.PDFRendererConfigurator;

public class CustomPDFRendererConfigurator extends PDFRendererConfigurator {
	private List<FontDocument> fonts;
	public CustomPDFRendererConfigurator(FOUserAgent userAgent, RendererConfig.RendererConfigParser rendererConfigParser, List<FontDocument> fonts) {
		super(userAgent, rendererConfigParser);
		this.fonts = fonts;
	}

	@Override
	protected FontCollection getCustomFontCollection(InternalResourceResolver resolver,String mimeType) throws FOPException {
		List<EmbedFontInfo> fontList = new ArrayList<EmbedFontInfo>();

		//All fonts are registered under the name of the first font
		String fontName = fonts.iterator().next().getName();
		for (FontDocument font : fonts) {
			try {
				FontUris fontUris = new FontUris(font.getUri(), null);
				List<FontTriplet> triplets = new ArrayList<FontTriplet>();
				// For example, fonts Serif (normal, 400) and Bold (italic, 700) give the triplets
				// (Serif, normal, 400) and (Serif, italic, 700).
				triplets.add(new FontTriplet(fontName,font.getStyle(),font.getWeight())); 
				EmbedFontInfo fontInfo = new EmbedFontInfo(fontUris, false, false, triplets, null, EncodingMode.AUTO, EmbeddingMode.AUTO, false, true, false);
				fontList.add(fontInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return createCollectionFromFontList(resolver, fontList);
	}
}
