package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when some tags cannot be returned; holds one FailedTagType per tag.
 */
public class TagReturnFailureException extends ImplementationException {
	private FailedTagType[] failedTags;

	public TagReturnFailureException(String message, String description, String suggestion,
			FailedTagType[] failedTags) {
		super(message, description, suggestion);
		// The array is stored as given, not copied; getFailedTags returns that same array.
		this.failedTags = failedTags;
	}

	public FailedTagType[] getFailedTags() {
		return failedTags;
	}
}
