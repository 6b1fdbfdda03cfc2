/*
 * Renders HTML to a single-page PDF by laying it out in an editor pane and painting it onto a PDF
 * graphics page. convertHtmlToPdf runs that work on a one-thread executor and waits at most
 * THREAD_WAIT_TIMEOUT seconds. htmlToPdf does the same rendering on the calling thread, loads the
 * page from a file URL and has no time limit.
 */
package com.torneno.ps.xmlfo.util;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JEditorPane;

import org.apache.fop.svg.PDFDocumentGraphics2D;
import org.apache.log4j.Logger;
import org.apache.xmlgraphics.java2d.GraphicContext;

public class HtmlUtil
{
    private static final Logger LOG = Logger.getLogger(HtmlUtil.class);
    /**
     * Number of seconds to wait for the rendering task.
     */
    private static final int THREAD_WAIT_TIMEOUT = 10;
    
    public static void convertHtmlToPdf(InputStream htmlFile, File outFile)
        throws Exception
    {
        String detailedErrorMessage = "Error while generating the PDF file. The PDF file will not be available.";

        // A new single-thread pool is made for each call and always shut down in the finally
        // block.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        try(InputStream inputStream = htmlFile)
        {
		    HtmlToPdfConverterCallable task = new HtmlToPdfConverterCallable(inputStream, outFile);
		    Future<Boolean> future = executorService.submit(task);
		    try
		    {
		      // The Boolean result is not used; a normal return means the PDF was written.
		      future.get(THREAD_WAIT_TIMEOUT, TimeUnit.SECONDS);
		    }
		    catch (InterruptedException e)
		    {
		      // Restores the interrupt flag before wrapping, so callers can still see that the
		      // thread was interrupted.
		      Thread.currentThread().interrupt();
		      throw new Exception(detailedErrorMessage, e);
		    }
		    catch (TimeoutException e)
		    {
		      LOG.error("The PDF generation took longer than 10 seconds");
		      throw new Exception(detailedErrorMessage);
		    }
		    catch (ExecutionException e)
		    {
		      LOG.error("Error while generating the PDF file.", e.getCause());
		      // Wraps the task's own exception, dropping the ExecutionException layer.
		      throw new Exception(e.getCause());
		    }
		    finally
		    {
		      // The shutdown happens before try-with-resources closes the input stream. If the
		      // worker is still running 800 ms after shutdown, shutdownNow interrupts it.
		      executorService.shutdown();
		      try
		      {
		        if (!executorService.awaitTermination(800L, TimeUnit.MILLISECONDS)) {
		          executorService.shutdownNow();
		        }
		      }
		      catch (InterruptedException ex)
		      {
		        executorService.shutdownNow();
		        Thread.currentThread().interrupt();
		      }
		    }
        }
    }
    
    /**
     * Differs from the task version by reading through setPage with the file's URL instead of an
     * open stream.
     */
    public static void htmlToPdf(File htmlFile, File outputFile)
        throws IOException
    {
        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setEditorKitForContentType("text/html", new SynchronousHTMLEditorKit());
        editorPane.setContentType("text/html");
        editorPane.setPage(htmlFile.toURI().toURL());
        Dimension prefSize = editorPane.getPreferredSize();
        editorPane.setSize(prefSize);
        
        PDFDocumentGraphics2D g2 = new PDFDocumentGraphics2D(false);
        g2.setGraphicContext(new GraphicContext());
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        
        try (OutputStream os = new FileOutputStream(outputFile)){
	        g2.setupDocument(os, prefSize.width, prefSize.height);
	        editorPane.paint(g2);
	        g2.finish();
        }
    }
}
