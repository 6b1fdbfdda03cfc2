package org.zalrevex.util;

import java.util.regex.Matcher;

/**
 * Returns the replacement text for the current match; it may throw.
 */
public interface StringReplacerCallback {
	String replace( Matcher matcher ) throws Exception;
}
