package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when some policies cannot be imported; holds one FailedPolicyType per policy.
 */
public class ImportPolicyFailureException extends ImplementationException {
	private FailedPolicyType[] failedPolicies;

	public ImportPolicyFailureException(String message, String description, String suggestion,
			FailedPolicyType[] failedPolicies) {
		super(message, description, suggestion);
		// The array is stored as given, not copied, and getFailedPolicies returns that same array.
		this.failedPolicies = failedPolicies;
	}

	public FailedPolicyType[] getFailedPolicies() {
		return failedPolicies;
	}
}
