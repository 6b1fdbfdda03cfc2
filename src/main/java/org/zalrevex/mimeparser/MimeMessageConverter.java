/*
 * Turns a parsed .eml message into one HTML page and renders it to PDF. A single pre-order walk of
 * the MIME tree sorts the leaf parts into a body, inline parts keyed by Content-ID and
 * attachments. The page is then built from an optional header block and the body: HTML bodies get
 * their cid: references pointed at temporary files, and plain text is escaped. That page can also
 * be written as .html, and attachments can be copied out before HtmlUtil renders it. The temporary
 * inline files live only until the PDF is written, and the finally block deletes them even when a
 * step fails.
 */
package org.zalrevex.mimeparser;

import com.torneno.ps.xmlfo.util.HtmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.zalrevex.util.StringReplacer;

/**
 * Converts an e-mail message (.eml) into a PDF: a block of its headers, then its body, rendered
 * through HtmlUtil. The HTML page is written as ASCII, other characters as character references,
 * so that it reads the same whatever the JVM's default charset.
 */
public class MimeMessageConverter {
	private static final Logger LOG = Logger.getLogger( MimeMessageConverter.class );

	/**
	 * Group 1 is the id after "cid:", ending at a quote, whitespace, '>' or ')', e.g.
	 * src="cid:img1@x" gives img1@x.
	 */
	private static final Pattern CID_REFERENCE = Pattern.compile( "cid:([^\"'\\s>)]+)", Pattern.CASE_INSENSITIVE );
	private static final Pattern BODY_TAG = Pattern.compile( "<body[^>]*>", Pattern.CASE_INSENSITIVE );
	/**
	 * Declared charsets are stripped because the page is re-encoded as ASCII with character
	 * references, so any declared charset would no longer describe the bytes.
	 */
	private static final Pattern CHARSET_META = Pattern.compile( "<meta[^>]*charset[^>]*>", Pattern.CASE_INSENSITIVE );

	/**
	 * Collects, from a walk of the MIME tree, the body (text/html preferred over text/plain), the
	 * inline parts by their Content-ID and the attachments.
	 */
	private static class MessageParts implements WalkMimeCallback {
		/**
		 * An HTML part replaces an earlier plain-text body, but a plain-text part is taken only
		 * while no body is set, so either order inside multipart/alternative ends with the HTML; a
		 * later second HTML part does not replace the first.
		 */
		private Part body;
		private final Map<String, Part> inlineParts = new HashMap<>();
		private final List<Part> attachments = new ArrayList<>();

		@Override
		public void walkMimeCallback( Part part, int level ) throws Exception {
			// Containers are skipped here because the walk delivers their children separately.
			if ( part.isMimeType( "multipart/*" ) ) {
				return;
			}
			String[] contentId = part.getHeader( "Content-ID" );
			// Order matters: a declared attachment, or a named part without Content-ID, is an
			// attachment; any other part with a Content-ID counts as inline, even a text part, so
			// it can never become the body.
			if ( Part.ATTACHMENT.equalsIgnoreCase( part.getDisposition() )
					|| ( contentId == null && part.getFileName() != null ) ) {
				attachments.add( part );
			} else if ( contentId != null ) {
				// Only the first Content-ID value is used, with brackets and whitespace removed so
				// "<img1@x>" becomes img1@x, the form that CID_REFERENCE captures.
				inlineParts.put( contentId[0].replaceAll( "[<>\\s]", "" ), part );
			} else if ( part.isMimeType( "text/html" ) && ( body == null || !body.isMimeType( "text/html" ) ) ) {
				body = part;
			} else if ( part.isMimeType( "text/plain" ) && body == null ) {
				body = part;
			}
		}
	}

	/**
	 * extractedAttachments receives absolute paths and must be non-null whenever attachmentsDir is
	 * given; a null attachmentsDir skips extraction.
	 */
	public static void convertToPdf( InputStream emlStream,
	                                 String pdfOutputPath,
	                                 boolean outputHTML,
	                                 boolean hideHeaders,
	                                 File attachmentsDir,
	                                 List<String> extractedAttachments ) throws Exception {
		MimeMessage message = new MimeMessage( Session.getDefaultInstance( new Properties() ), emlStream );
		MessageParts parts = new MessageParts();
		walkMimeStructure( message, 0, parts );

		List<File> inlineFiles = new ArrayList<>();
		try {
			StringBuilder headers = new StringBuilder();
			if ( !hideHeaders ) {
				headers.append( "<div>" );
				// InternetAddress.toUnicodeString returns null for a null or empty array; From and
				// To then print an empty value, while Cc is left out entirely.
				appendHeader( headers, "From", InternetAddress.toUnicodeString( message.getFrom() ) );
				appendHeader( headers, "To", InternetAddress.toUnicodeString( message.getRecipients( Message.RecipientType.TO ) ) );
				String cc = InternetAddress.toUnicodeString( message.getRecipients( Message.RecipientType.CC ) );
				if ( cc != null ) {
					appendHeader( headers, "Cc", cc );
				}
				appendHeader( headers, "Subject", message.getSubject() );
				// A null delimiter makes getHeader return only the first Date header, as the raw
				// header text.
				appendHeader( headers, "Date", message.getHeader( "Date", null ) );
				headers.append( "</div><hr>" );
			}

			String html;
			if ( parts.body == null ) {
				html = "<html><body>" + headers + "</body></html>";
			} else if ( parts.body.isMimeType( "text/html" ) ) {
				String body = CHARSET_META.matcher( (String) parts.body.getContent() ).replaceAll( "" );
				// Each resolved reference is copied to its own temp file and replaced by its file:
				// URI; unknown ids stay as written. A part without a file name gives the suffix
				// "." because String.valueOf yields "null", which has no extension.
				body = StringReplacer.replace( body, CID_REFERENCE, matcher -> {
					Part inline = parts.inlineParts.get( matcher.group( 1 ) );
					if ( inline == null ) {
						return matcher.group();
					}
					File file = File.createTempFile( "inline", "." + FilenameUtils.getExtension( String.valueOf( inline.getFileName() ) ) );
					// The file is registered before the copy so the finally block removes it even
					// when the copy fails.
					inlineFiles.add( file );
					try ( InputStream is = inline.getInputStream() ) {
						Files.copy( is, file.toPath(), StandardCopyOption.REPLACE_EXISTING );
					}
					return file.toURI().toString();
				} );
				Matcher bodyTag = BODY_TAG.matcher( body );
				// Headers go right after the opening body tag; a fragment without one is wrapped
				// in a new html and body.
				html = bodyTag.find()
						? body.substring( 0, bodyTag.end() ) + headers + body.substring( bodyTag.end() )
						: "<html><body>" + headers + body + "</body></html>";
			} else {
				// Escaping comes first, then each line break becomes <br>, e.g. "a\r\nb" becomes
				// "a<br>\nb".
				String text = escape( String.valueOf( parts.body.getContent() ) ).replaceAll( "\r?\n", "<br>\n" );
				html = "<html><body>" + headers + "<div>" + text + "</div></body></html>";
			}
			html = toAscii( html );

			if ( outputHTML ) {
				// The HTML copy sits beside the PDF: out/mail.pdf gives out/mail.html.
				Files.write( new File( FilenameUtils.removeExtension( pdfOutputPath ) + ".html" ).toPath(),
						html.getBytes( StandardCharsets.US_ASCII ) );
			}
			if ( attachmentsDir != null ) {
				for ( Part attachment : parts.attachments ) {
					// Only the last segment of the decoded name is kept, so files land directly in
					// attachmentsDir; two attachments with the same name leave the later one, as
					// copies replace existing files.
					File file = new File( attachmentsDir, FilenameUtils.getName( MimeUtility.decodeText( attachment.getFileName() ) ) );
					try ( InputStream is = attachment.getInputStream() ) {
						Files.copy( is, file.toPath(), StandardCopyOption.REPLACE_EXISTING );
					}
					extractedAttachments.add( file.getAbsolutePath() );
				}
			}
			// US-ASCII encoding loses nothing here because toAscii left only code points below
			// 128.
			HtmlUtil.convertHtmlToPdf( new ByteArrayInputStream( html.getBytes( StandardCharsets.US_ASCII ) ), new File( pdfOutputPath ) );
		} finally {
			for ( File file : inlineFiles ) {
				file.delete();
			}
		}
	}

	/**
	 * Calls the callback for the part and then, one level deeper, for each part of a multipart.
	 */
	public static void walkMimeStructure( Part part, int level, WalkMimeCallback callback ) throws Exception {
		// The callback sees a part before its children, with the root at level 0 and each nesting
		// one level deeper.
		callback.walkMimeCallback( part, level );
		if ( part.isMimeType( "multipart/*" ) ) {
			Multipart multipart = (Multipart) part.getContent();
			for ( int i = 0; i < multipart.getCount(); i++ ) {
				walkMimeStructure( multipart.getBodyPart( i ), level + 1, callback );
			}
		}
	}

	private static void appendHeader( StringBuilder html, String name, String value ) {
		html.append( "<b>" ).append( name ).append( ":</b> " ).append( escape( value == null ? "" : value ) ).append( "<br>\n" );
	}

	private static String escape( String text ) {
		// Ampersands are replaced first so the entities added after them are not escaped again:
		// "<" becomes &lt;, not &amp;lt;.
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}

	private static String toAscii( String html ) {
		StringBuilder result = new StringBuilder( html.length() );
		// Walking code points makes a supplementary character one reference, e.g. U+1F600 becomes
		// &#128512; rather than two surrogate references.
		html.codePoints().forEach( c -> {
			if ( c < 128 ) {
				result.append( (char) c );
			} else {
				result.append( "&#" ).append( c ).append( ';' );
			}
		} );
		return result.toString();
	}
}
