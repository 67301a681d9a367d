/*
 * Maps the integer allocation type of a rule or request to the IAllocationType that applies
 * blacklists for it, through one shared factory instance. Any value other than 0 or 1 is refused
 * with an exception and never yields null.
 */
package com.ibm.ts.snm.common.managers;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.rulemanager.RandomAllocImpl;
import com.ibm.ts.snm.common.rulemanager.SeqAllocImpl;

/**
 * Gives the blacklist implementation of an allocation type: 0 random, 1 sequential.
 */
public class AllocationTypeFactory {

	/**
	 * Built eagerly when the class loads, so getAllocTypeFactory needs no locking.
	 */
	private static final AllocationTypeFactory factory = new AllocationTypeFactory();

	private AllocationTypeFactory() {
	}

	public static AllocationTypeFactory getAllocTypeFactory() {
		return factory;
	}

	public IAllocationType getAllocTypeImplementation(int allocationType) throws ImplementationException {
		if (allocationType == 0) {
			return RandomAllocImpl.getBlackListImpl();
		} else if (allocationType == 1) {
			return SeqAllocImpl.getBlackListImpl();
		}
		// The refused value goes into the message as text; for example 2 yields an
		// ImplementationException carrying message 45001's id and message, description and
		// suggestion.
		IMessage message = RFIDICMessages.getMessage(45001, Integer.toString(allocationType));
		throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}
}
