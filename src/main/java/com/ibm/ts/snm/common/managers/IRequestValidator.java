/*
 * An implementation is obtained per encoding through ITagFamily.getRequestValidator.
 */
package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestQuantityTooLargeException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestValidationException;

/**
 * Checks a tag request of one encoding.
 */
public interface IRequestValidator {

	/**
	 * Returns nothing, so a request passes only by not throwing; the declared failures are a
	 * malformed request, a too-large quantity and an unsupported encoding.
	 */
	void validate(ITagRequest request) throws RequestValidationException, RequestQuantityTooLargeException,
			EncodingTypeNotSupportedException;
}
