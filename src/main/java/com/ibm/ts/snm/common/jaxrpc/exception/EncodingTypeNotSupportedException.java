package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when an encoding format is not supported.
 */
public class EncodingTypeNotSupportedException extends ImplementationException {

	/**
	 * A subtype of ImplementationException; its handlers catch this too.
	 */
	public EncodingTypeNotSupportedException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
