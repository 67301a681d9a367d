package com.ibm.ts.snm.common.tagfamily;

import com.ibm.ts.snm.common.managers.ITagRequest;

/**
 * A request for tags of a resource: how many, from which rule (optional), and the filter value
 * of the tags. The resource is named by its resource name.
 */
public class TagRequest implements ITagRequest {

	private String encodingFormat;
	/**
	 * TagRequestValidator only accepts values above 0. It also caps them at a limit held as a
	 * long.
	 */
	private int quantity;
	private String requestSource;
	private String resourceName;
	private String ruleName;
	/**
	 * TagRequestValidator accepts only 0 or 1 here. The id type is not checked there.
	 */
	private int allocationType;
	private int idType;
	/**
	 * Kept as text. TagRequestValidator reads it through EPCCodec.getFilterValue and rejects
	 * anything outside 0 to 7.
	 */
	private String filterValue;

	public String getEncodingFormat() {
		return encodingFormat;
	}

	public void setEncodingFormat(String encodingFormat) {
		this.encodingFormat = encodingFormat;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getRequestSource() {
		return requestSource;
	}

	public void setRequestSource(String requestSource) {
		this.requestSource = requestSource;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	/** 0 random, 1 sequential. */
	public int getAllocationType() {
		return allocationType;
	}

	public void setAllocationType(int allocationType) {
		this.allocationType = allocationType;
	}

	/** 0 numeric, 1 alpha, 2 alphanumeric. */
	public int getIdType() {
		return idType;
	}

	public void setIdType(int idType) {
		this.idType = idType;
	}

	/** The filter value (0 to 7) of the tag URIs; none means 0. */
	public String getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}
}
