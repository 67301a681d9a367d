package com.ibm.ts.snm.common.managers;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;

/**
 * Gives the rule validator of an encoding.
 */
public class RuleValidatorFactory {

	private static final RuleValidatorFactory factory = new RuleValidatorFactory();

	private RuleValidatorFactory() {
	}

	public static RuleValidatorFactory getRuleValidatorFactory() {
		return factory;
	}

	/**
	 * The validator of a numeric encoding of a tag family, whose serials run from 0 to the
	 * family's getMaxNumericEncodingID.
	 * @throws EncodingTypeNotSupportedException for an encoding of no family or not numeric
	 */
	public IRulesValidator getRuleValidator(String encodingType) throws ImplementationException {
		// getTagFamily throws for an unknown encoding, so family is never null here.
		ITagFamily family = TagFamilyFactory.getInstance().getTagFamily(encodingType);
		if (!family.isNumericEncoding(encodingType)) {
			IMessage message = RFIDICMessages.getMessage(45040, encodingType);
			throw new EncodingTypeNotSupportedException(message.getIdAndMessage(), message.getDescription(),
					message.getSuggestion());
		}
		// The validator gets the trimmed, upper-cased name; for example, " sgtin-96 " becomes
		// "SGTIN-96".
		return new NumericRulesValidator(encodingType.trim().toUpperCase(), family.getMaxNumericEncodingID());
	}
}
