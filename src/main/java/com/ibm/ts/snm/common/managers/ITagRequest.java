package com.ibm.ts.snm.common.managers;

/**
 * A request for tags.
 */
public interface ITagRequest {

	String getEncodingFormat();

	/**
	 * A quantity that is too large makes IRequestValidator throw RequestQuantityTooLargeException.
	 */
	int getQuantity();

	String getRequestSource();

	String getResourceName();

	String getRuleName();

	/** 0 random, 1 sequential. */
	int getAllocationType();

	int getIdType();
}
