package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when the generation or the delivery of events fails.
 */
public class EventGenerationFailureException extends Exception {
	private String description;
	private String suggestion;

	/**
	 * Extends Exception directly, so handlers of ImplementationException do not catch it.
	 * Description and suggestion are kept separately from the message.
	 */
	public EventGenerationFailureException(String message, String description, String suggestion) {
		super(message);
		this.description = description;
		this.suggestion = suggestion;
	}

	public String getDescription() {
		return description;
	}

	public String getSuggestion() {
		return suggestion;
	}
}
