package com.ibm.ts.snm.common.tagfamily;

import com.ibm.ts.snm.common.managers.IResource;

/**
 * A resource of a tag family. Its identifier has two parts, first.second (e.g. 567568.1);
 * the system-wide resource has *.*.
 */
public abstract class Resource implements IResource {

	private int resourceID;
	private String resourceName;
	private String encodingFormat;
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

	/** The part of the identifier before its first dot (the company prefix). */
	protected String getFirstPart() {
		if (resourceIdentifier == null) {
			return null;
		}
		int dot = resourceIdentifier.indexOf('.');
		return (dot < 0) ? resourceIdentifier : resourceIdentifier.substring(0, dot);
	}

	/** The part of the identifier after its first dot, null when it has no dot. */
	protected String getSecondPart() {
		if (resourceIdentifier == null) {
			return null;
		}
		int dot = resourceIdentifier.indexOf('.');
		return (dot < 0) ? null : resourceIdentifier.substring(dot + 1);
	}

	/** Sets the identifier to first.second. */
	protected void setParts(String first, String second) {
		if (first == null && second == null) {
			resourceIdentifier = null;
		} else if (second == null) {
			resourceIdentifier = first;
		} else {
			resourceIdentifier = ((first == null) ? "" : first) + "." + second;
		}
	}

	protected static String trim(String text) {
		return (text == null) ? null : text.trim();
	}
}
