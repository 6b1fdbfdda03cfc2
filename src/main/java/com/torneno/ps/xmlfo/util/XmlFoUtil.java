package com.torneno.ps.xmlfo.util;

import com.torneno.ps.xmlfo.types.XslParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.render.RendererFactory;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFUtil;
import org.apache.fop.render.intermediate.util.IFConcatenator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.docx4j.Docx4J;
import org.docx4j.convert.out.FOSettings;
import org.docx4j.convert.out.fo.renderers.FORendererApacheFOP;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

public class XmlFoUtil
{
    private static final Logger LOG = Logger.getLogger( XmlFoUtil.class );

    /**
     * Shared by all calls except transformXslFoToPdfWithFonts. Its base URI is the JVM temp
     * directory, so relative resource references resolve against that directory.
     */
    private static final FopFactory fopFactory;
    static {

        fopFactory = FopFactory.newInstance( new File( System
            .getProperty( "java.io.tmpdir" ) ).toURI() );

        // Turns off all log4j output from docx4j and FOP when the class loads, whatever logging
        // configuration is in place.
        Logger.getLogger( "org.docx4j" ).setLevel( Level.OFF );
        Logger.getLogger( "org.apache.fop" ).setLevel( Level.OFF );
    }

    /**
     * The caller owns the returned temp file and must delete it. The input stream is not closed
     * here.
     */
    public static File docxToIF( InputStream inputFile ) throws IOException,
                                                        FOPException,
                                                        TransformerException,
                                                        Docx4JException,
                                                        IFException
    {

        File tempFile = File.createTempFile( "inFile", ".if" );

        try {
            WordprocessingMLPackage wordPackage = WordprocessingMLPackage.load( inputFile );

            FOSettings foSettings = Docx4J.createFOSettings();
            foSettings.setOpcPackage( wordPackage );

            // With the intermediate-format MIME type, docx4j's FOP output is an .if file that
            // fromIfToDocument can later concatenate.
            foSettings.setApacheFopMime( "application/X-fop-intermediate-format" );

            // Called with the shared factory before conversion. The user agent it returns is
            // discarded.
            FORendererApacheFOP.getFOUserAgent( foSettings, fopFactory );
            try ( OutputStream os = new FileOutputStream( tempFile ) ) {

                Docx4J.toFO( foSettings, os, Docx4J.FLAG_NONE );
            }
        } catch ( Exception e ) {
            // Removes the temp file on any failure, so the caller never gets back a partial file.
            tempFile.delete();
            // Precise rethrow lets this catch of Exception compile against the method's narrower
            // throws clause.
            throw e;
        }

        return tempFile;

    }

    /**
     * tempFile is the destination, despite its name. Inputs are rendered in array order. A format
     * with no branch here throws IOException before anything is written, and a null format fails
     * at the first equals call.
     */
    public static void toDocument( File tempFile,
                                   OutputFormat format,
                                   File[] inputFiles ) throws IOException,
                                                       FOPException,
                                                       IFException,
                                                       TransformerException
    {

        LOG.debug( "Entering toDocument" );

        if ( format.equals( OutputFormat.PDF ) ) {

            fromIfToDocument( "application/pdf", inputFiles, tempFile );

        } else if ( format.equals( OutputFormat.RTF ) ) {

            fromIfToDocument( "application/rtf", inputFiles, tempFile );

        } else if ( format.equals( OutputFormat.XMLIF ) ) {

            // For XMLIF the inputs are merged into a single intermediate-format file rather than
            // rendered.
            fromIfToDocument( "application/X-fop-intermediate-format",
                inputFiles,
                tempFile );

        } else if ( format.equals( OutputFormat.PS ) ) {

            fromIfToDocument( "application/postscript", inputFiles, tempFile );

        } else if ( format.equals( OutputFormat.PNG ) ) {

            fromIfToDocument( "image/png", inputFiles, tempFile );

        } else {
            throw new IOException( "Unsupported format: " + format );
        }

        LOG.debug( "Exiting toDocument" );

    }

    /**
     * Each call gets a fresh user agent from the shared factory, so the settings of one render do
     * not carry over to the next.
     */
    private static void fromIfToDocument( String mimeType,
                                          File[] inputFiles,
                                          File outputFile ) throws FOPException,
                                                            IFException,
                                                            TransformerException
    {

        FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

        IFDocumentHandler targetHandler = fopFactory.getRendererFactory()
            .createDocumentHandler( foUserAgent, mimeType );

        // Fonts must be set up before the concatenator starts sending the first document to the
        // handler.
        IFUtil.setupFonts( targetHandler );

        targetHandler.setResult( new StreamResult( outputFile ) );

        // Every input is appended to one target handler, so all pages end up in a single output
        // file.
        IFConcatenator concatenator = new IFConcatenator( targetHandler,
            null );

        for ( File input : inputFiles ) {
            Source src = new StreamSource( input );
            concatenator.appendDocument( src );
        }

        // Must come after the last append to complete the output document.
        concatenator.finish();

    }

    /**
     * Both input streams are closed on return or on failure. A null xslParameters applies no
     * parameters. For example, a parameter named title with value X is visible to the stylesheet
     * as $title.
     */
    public static void transform( InputStream xmlFile,
                                  InputStream xslFile,
                                  XslParameter[] xslParameters,
                                  Result result ) throws TransformerException,
                                                  IOException
    {

        // Declaring new variables from the parameters is what puts the caller's streams under
        // try-with-resources, so they are always closed.
        try (InputStream xml = xmlFile;
                        InputStream xsl = xslFile) {

            TransformerFactory tFactory = newTransformerFactory();
            StreamSource xslStreamSource = new StreamSource( xsl );
            Transformer transformer = tFactory.newTransformer( xslStreamSource );

            if ( xslParameters != null ) {
                for ( XslParameter param : xslParameters ) {

                    transformer.setParameter( param.getName(),
                        param.getValue() );
                }
            }

            Source src = new StreamSource( xml );
            transformer.transform( src, result );
        }

    }

    /**
     * Setting ACCESS_EXTERNAL_DTD to an empty string lets no protocol load an external DTD. A DTD
     * that a stylesheet or source references therefore makes the transformation fail instead of
     * being fetched.
     */
    private static TransformerFactory newTransformerFactory() {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        tFactory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
        return tFactory;
    }

    /**
     * The stylesheet is compiled again on every call. The output bytes are decoded with the
     * platform default charset.
     */
    public static String transform( String sourceXml, String xslTransform ) throws Exception {

        TransformerFactory tFactory = newTransformerFactory();

        StreamSource stylesource = new StreamSource( new StringReader( xslTransform ) );

        Transformer transformer = tFactory.newTransformer( stylesource );

        Source src = new StreamSource( new StringReader( sourceXml ) );

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Result result = new StreamResult( baos );
        transformer.transform( src, result );

        return baos.toString();

    }

    /**
     * FOP consumes the stylesheet output as SAX events, so the stylesheet must produce XSL-FO.
     * transform closes the input streams, but pdfStream stays open for the caller.
     */
    public static void transformXslFoToPdf( InputStream xmlFile,
                                            InputStream xslFile,
                                            XslParameter[] xslParameters,
                                            OutputStream pdfStream ) throws FOPException,
                                                                    TransformerException,
                                                                    IOException
    {

        FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

        Fop fop = fopFactory.newFop( MimeConstants.MIME_PDF, foUserAgent,
            pdfStream );

        transform( xmlFile, xslFile, xslParameters,
            new SAXResult( fop.getDefaultHandler() ) );

    }

    /**
     * Builds a fresh FopFactory on each call. The font-aware document handler maker is registered
     * only there, so the shared factory's renderer setup stays as it is.
     */
    public static void transformXslFoToPdfWithFonts( InputStream xmlFile,
                                                     InputStream xslFile,
                                                     XslParameter[] xslParameters,
                                                     List<FontDocument> fonts,
                                                     OutputStream pdfStream ) throws FOPException,
                                                                             TransformerException,
                                                                             IOException
    {

        FopFactory fontsFopFactory = FopFactory.newInstance( new File( System
            .getProperty( "java.io.tmpdir" ) ).toURI() );
        RendererFactory rendererFactory = fontsFopFactory.getRendererFactory();

        // Registered before newFop, so the PDF renderer created below can use the supplied fonts.
        rendererFactory
            .addDocumentHandlerMaker( new CustomPDFDocumentHandlerMaker(
                fonts ) );

        Fop fop = fontsFopFactory.newFop( MimeConstants.MIME_PDF,
            fontsFopFactory.newFOUserAgent(), pdfStream );

        transform( xmlFile, xslFile, xslParameters,
            new SAXResult( fop.getDefaultHandler() ) );

    }

}
