package org.zalrevex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringReplacer {
	/**
	 * Replaces each match of the pattern in the input with what the callback returns for it.
	 */
	public static String replace( String input, Pattern regex, StringReplacerCallback callback ) throws Exception {
		StringBuffer result = new StringBuffer();
		Matcher matcher = regex.matcher( input );
		while ( matcher.find() ) {
			// quoteReplacement makes the callback's text literal, so '$' or '\' in it is not read
			// as a group reference. Exceptions from the callback propagate.
			matcher.appendReplacement( result, Matcher.quoteReplacement( callback.replace( matcher ) ) );
		}
		matcher.appendTail( result );
		return result.toString();
	}
}
