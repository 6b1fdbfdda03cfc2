package org.zalrevex.mimeparser;

import jakarta.mail.Part;

/**
 * Receives each MIME part with its nesting level; it may throw any exception.
 */
public interface WalkMimeCallback {
	void walkMimeCallback( Part part, int level ) throws Exception;
}
