package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;

/**
 * Turns serial numbers into tags of one encoding.
 */
public interface IEncoder {

	String getTagPrefix(ITagRequest request, IResource resource);

	/**
	 * The prefix is the one getTagPrefix gives for the request and resource.
	 */
	String[] encode(String tagPrefix, String[] numbers) throws ImplementationException;
}
