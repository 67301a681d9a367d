/*
 * A mutable holder for three optional text criteria: resource name, encoding format and resource
 * identifier. IResourceManager.getResources takes an array of these together with a
 * PaginationBean. The class only stores the values and does no matching itself.
 */
package com.ibm.ts.snm.common.jaxrpc.filters;

/**
 * Filter for resources; null or blank fields are ignored, '*' is a wildcard.
 */
public class ResourceFilter {
	private String resourceName;
	private String encodingFormat;
	private String resourceIdentifier;

	/**
	 * Leaves every field null, so a new filter sets no criterion until a setter is called.
	 */
	public ResourceFilter() {
		// do nothing
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getEncodingFormat() {
		return encodingFormat;
	}

	public void setEncodingFormat(String encodingFormat) {
		this.encodingFormat = encodingFormat;
	}

	public String getResourceIdentifier() {
		return resourceIdentifier;
	}

	public void setResourceIdentifier(String resourceIdentifier) {
		this.resourceIdentifier = resourceIdentifier;
	}
}
