package com.ibm.ts.snm.common.managers;

/**
 * A resource (e.g. a company prefix) of one encoding.
 */
public interface IResource {

	String getEncodingFormat();

	void setEncodingFormat(String encodingFormat);

	String getResourceName();

	void setResourceName(String resourceName);

	int getResourceID();

	void setResourceID(int resourceID);

	/**
	 * This identifier and the encoding format together find a resource through IResourceManager.
	 */
	String getResourceIdentifier();

	void setResourceIdentifier(String resourceIdentifier);
}
