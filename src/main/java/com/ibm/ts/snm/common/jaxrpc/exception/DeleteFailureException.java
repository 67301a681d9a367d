package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when some entities cannot be deleted; holds one FailedEntityType per entity.
 */
public class DeleteFailureException extends ImplementationException {
	private FailedEntityType[] failedEntities;

	public DeleteFailureException(String message, String description, String suggestion,
			FailedEntityType[] failedEntities) {
		super(message, description, suggestion);
		// The array is kept as given, not copied, and may be null.
		this.failedEntities = failedEntities;
	}

	public FailedEntityType[] getFailedEntities() {
		return failedEntities;
	}
}
