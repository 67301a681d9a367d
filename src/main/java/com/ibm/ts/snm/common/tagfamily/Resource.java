/*
 * Holds the four properties of a resource as a plain bean; EPCTagFamily.getResource fills only the
 * identifier and the encoding format.
 */
package com.ibm.ts.snm.common.tagfamily;

import com.ibm.ts.snm.common.managers.IResource;

/**
 * A resource of a tag family; the system-wide resource has the identifier *.*.
 */
public class Resource implements IResource {

	/**
	 * Stays 0 until set, because getResource leaves it unset.
	 */
	private int resourceID;
	private String resourceName;
	private String encodingFormat;
	/**
	 * EPCCodec.getTagPrefix places it between the filter value and the serial separator.
	 */
	private String resourceIdentifier;

	public int getResourceID() {
		return resourceID;
	}

	public void setResourceID(int resourceID) {
		this.resourceID = resourceID;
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
