/*
 * Serves one EPC encoding as a tag family. Each method that hands out a resource, number manager,
 * encoder, decoder or validator first checks the requested encoding against the family's own,
 * ignoring case and surrounding spaces, and throws EncodingTypeNotSupportedException otherwise.
 * Subclasses supply the codec, which serves as both encoder and decoder, and the number manager is
 * sequential or random by the caller's flag. The validator and the reserve-events manager are
 * built once per family and shared by all callers.
 */
package com.ibm.ts.snm.common.tagfamily;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.managers.IEncoder;
import com.ibm.ts.snm.common.managers.INumberManager;
import com.ibm.ts.snm.common.managers.IRequestValidator;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.managers.ITagDecoder;
import com.ibm.ts.snm.common.managers.ITagFamily;
import com.ibm.ts.snm.common.managers.ReserveEventsManager;
import com.ibm.ts.snm.common.numbermanager.RandomNumberManager;
import com.ibm.ts.snm.common.numbermanager.SequentialNumberManager;

/**
 * A tag family of one 96-bit EPC encoding (numeric serial numbers, binary tags).
 * The parts it gives accept only the family's encoding, in any case.
 */
public abstract class EPCTagFamily implements ITagFamily {

	private final String encoding;
	private final long maxNumericEncodingID;
	private final IRequestValidator requestValidator;
	private final ReserveEventsManager reserveEventsManager = new ReserveEventsManager();

	protected EPCTagFamily(String encoding, long maxNumericEncodingID) {
		this.encoding = encoding;
		this.maxNumericEncodingID = maxNumericEncodingID;
		// The validator is given this family, so it is built once here and then handed out by
		// getRequestValidator.
		this.requestValidator = new TagRequestValidator(this);
	}

	/** The encoder and decoder of the family. */
	protected abstract EPCCodec getCodec();

	public IResource getResource(String resourceIdentifier, String encodingFormat)
			throws EncodingTypeNotSupportedException, ImplementationException {
		IResource resource = new Resource();
		resource.setResourceIdentifier(resourceIdentifier);
		// The resource stores the family's own spelling, not the caller's: with family encoding
		// "ABC", a request for " abc " gives "ABC".
		resource.setEncodingFormat(checkEncoding(encodingFormat));
		return resource;
	}

	/**
	 * Returns the family's encoding whatever the argument is, without checking it.
	 */
	public String[] getEquivalentEncoding(String encodingFormat) {
		return new String[] { encoding };
	}

	/**
	 * Both managers get the family's spelling from checkEncoding, not the caller's text.
	 */
	public INumberManager getNumberManager(String encodingFormat, boolean isRandom) throws ImplementationException {
		String format = checkEncoding(encodingFormat);
		if (isRandom) {
			return new RandomNumberManager(format);
		}
		return new SequentialNumberManager(format);
	}

	public IEncoder getEncoder(String encodingFormat) throws ImplementationException {
		checkEncoding(encodingFormat);
		// getEncoder and getDecoder both return what getCodec returns.
		return getCodec();
	}

	public ReserveEventsManager getReserveEventsManager() {
		return reserveEventsManager;
	}

	public ITagDecoder getDecoder(String encodingFormat) throws ImplementationException {
		checkEncoding(encodingFormat);
		return getCodec();
	}

	public IRequestValidator getRequestValidator(String encodingFormat) throws ImplementationException {
		checkEncoding(encodingFormat);
		return requestValidator;
	}

	/** The family's tags are binary RFID encodings, whose serials are bounded by getMaxNumericEncodingID. */
	public boolean isBarcodeEncoding(String encodingFormat) {
		return false;
	}

	public boolean isNumericEncoding(String encodingFormat) {
		// Gives false for another encoding instead of throwing.
		return isFamilyEncoding(encodingFormat);
	}

	/**
	 * Built from the family's encoding, so each family has its own system-wide resource name.
	 */
	public String getSystemWideResourceName() {
		return "SYSTEMWIDE_" + encoding;
	}

	public long getMaxNumericEncodingID() {
		return maxNumericEncodingID;
	}

	boolean isFamilyEncoding(String encodingFormat) {
		// Null gives false; any other text is trimmed and compared ignoring case.
		return encodingFormat != null && encoding.equalsIgnoreCase(encodingFormat.trim());
	}

	/**
	 * Returns the family's encoding when the given one is it (in any case), else throws.
	 */
	String checkEncoding(String encodingFormat) throws EncodingTypeNotSupportedException {
		if (!isFamilyEncoding(encodingFormat)) {
			throw notSupported(encodingFormat);
		}
		return encoding;
	}

	static EncodingTypeNotSupportedException notSupported(String encodingFormat) {
		// The message names the encoding as the caller gave it, untrimmed.
		IMessage message = RFIDICMessages.getMessage(45040, encodingFormat);
		return new EncodingTypeNotSupportedException(message.getIdAndMessage(), message.getDescription(),
				message.getSuggestion());
	}
}
