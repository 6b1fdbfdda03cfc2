/*
 * Renders an HTML stream to a one-page PDF as a Callable, so that it can run on a worker thread.
 * It lays out the HTML in a non-editable editor pane, sizes the pane to its preferred size and
 * paints it onto a PDF graphics page of the same width and height.
 */
package com.torneno.ps.xmlfo.util;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;

import org.apache.fop.svg.PDFDocumentGraphics2D;
import org.apache.xmlgraphics.java2d.GraphicContext;

public class HtmlToPdfConverterCallable
    implements Callable<Boolean>
{
    private InputStream htmlFile;
    private File pdfFile;

    public HtmlToPdfConverterCallable(InputStream htmlFile, File pdfFile)
    {
        this.htmlFile = htmlFile;
        this.pdfFile = pdfFile;
    }
    
    public Boolean call()
        throws Exception
    {
        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        // The kit is registered before the content type is set, so setContentType picks up this
        // kit for text/html.
        editorPane.setEditorKitForContentType("text/html", new SynchronousHTMLEditorKit());
        editorPane.setContentType("text/html");
        editorPane.read(this.htmlFile, null);
        
        // The preferred size is read after the content is loaded, so the page fits all of it; for
        // example, a 600x900 layout gives a 600x900 page.
        Dimension prefSize = editorPane.getPreferredSize();
        editorPane.setSize(prefSize);
        
        PDFDocumentGraphics2D g2 = new PDFDocumentGraphics2D(false);
        g2.setGraphicContext(new GraphicContext());
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        try(OutputStream os = new FileOutputStream(this.pdfFile))
        {
	        // The page must be set up before painting, and finish writes the PDF out before the
	        // stream is closed. An exception here propagates instead of returning FALSE.
	        g2.setupDocument(os, prefSize.width, prefSize.height);
	        editorPane.paint(g2);
	        g2.finish();
	        return Boolean.TRUE;
        }
    }
}
