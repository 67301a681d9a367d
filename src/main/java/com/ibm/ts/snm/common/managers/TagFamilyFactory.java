package com.ibm.ts.snm.common.managers;

import java.util.Locale;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.tagfamily.SGTINTagFamily;
import com.ibm.ts.snm.common.tagfamily.SSCCTagFamily;

/**
 * Gives the tag family of an encoding format.
 */
public class TagFamilyFactory {

	private static final TagFamilyFactory factory = new TagFamilyFactory();

	private TagFamilyFactory() {
	}

	public static TagFamilyFactory getInstance() {
		return factory;
	}

	/**
	 * Returns the family of SSCC-96 or SGTIN-96 (in any case).
	 * @throws EncodingTypeNotSupportedException for any other format or null.
	 */
	public ITagFamily getTagFamily(String encodingFormat) throws EncodingTypeNotSupportedException {
		// Null becomes "" and falls through to the error. Locale.ENGLISH keeps upper-casing
		// independent of the default locale.
		String format = (encodingFormat == null) ? "" : encodingFormat.trim().toUpperCase(Locale.ENGLISH);
		if (SSCCTagFamily.SSCC_96.equals(format)) {
			return SSCCTagFamily.getInstance();
		}
		if (SGTINTagFamily.SGTIN_96.equals(format)) {
			return SGTINTagFamily.getInstance();
		}
		// The message shows the format as passed, untrimmed and possibly null.
		IMessage message = RFIDICMessages.getMessage(45040, encodingFormat);
		throw new EncodingTypeNotSupportedException(message.getIdAndMessage(), message.getDescription(),
				message.getSuggestion());
	}
}
