/*
 * Holds a font's name, file name, URI and optional style and weight. The weight is 0 when null is
 * given or when the three-argument constructor is used, so getWeight never returns null.
 */
package com.torneno.ps.xmlfo.util;

import java.net.URI;

public class FontDocument {
	public FontDocument(String name, String filename, URI uri) {
		this.name=name; this.filename=filename; this.uri=uri;
	}
	public FontDocument(String name, String filename, URI uri, String style, Integer weight) {
		this.name=name; this.filename=filename; this.uri=uri;this.style=style;
		if (weight != null) {
			this.weight=weight;
		}
	}
	private String name;
	public String getName() {
		return name;
	}
	private String filename;
	public String getFilename() {
		return filename;
	}
	private URI uri;
	public URI getUri() {
		return uri;
	}
	private String style;
	public String getStyle() {
		return style;
	}

	private int weight;

	public Integer getWeight() { return weight; }
}
