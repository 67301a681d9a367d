package com.ibm.ts.snm.common.managers;

import java.util.Map;

import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;

/**
 * Decodes tag strings of one encoding.
 */
public interface ITagDecoder {

	/** Returns each trimmed tag string vs. its ITag, or vs. a reason code String when it cannot be decoded. */
	Map decode(String[] tagStrings) throws ImplementationException;
}
