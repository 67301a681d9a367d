package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;

/**
 * A tag family (SSCC, SGTIN): its resources, encodings and the parts that serve them.
 */
public interface ITagFamily {

	/**
	 * Throws EncodingTypeNotSupportedException when the family does not serve the encoding.
	 */
	IResource getResource(String resourceIdentifier, String encodingFormat) throws EncodingTypeNotSupportedException,
			ImplementationException;

	/** The encodings equivalent to the given one, the given one included. */
	String[] getEquivalentEncoding(String encodingFormat);

	/**
	 * isRandom chooses the manager for random or for sequential allocation.
	 */
	INumberManager getNumberManager(String encodingFormat, boolean isRandom) throws ImplementationException;

	IEncoder getEncoder(String encodingFormat) throws ImplementationException;

	ReserveEventsManager getReserveEventsManager();

	ITagDecoder getDecoder(String encodingFormat) throws ImplementationException;

	IRequestValidator getRequestValidator(String encodingFormat) throws ImplementationException;

	boolean isBarcodeEncoding(String encodingFormat);

	boolean isNumericEncoding(String encodingFormat);

	/** The name of the family's system-wide ('*.*') resource. */
	String getSystemWideResourceName();

	/**
	 * The largest serial an id may take in the family's numeric encodings.
	 */
	long getMaxNumericEncodingID();
}
