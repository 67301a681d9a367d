package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Base class of the serial number management exceptions: an internal failure
 * described by a message, a description and a suggestion.
 */
public class ImplementationException extends Exception {
	private String description;
	private String suggestion;

	/**
	 * The message becomes the Exception message; description and suggestion are kept apart and,
	 * with no setters, never change.
	 */
	public ImplementationException(String message, String description, String suggestion) {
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
