package com.ibm.ts.snm.common.managers;

/**
 * The tags of a request.
 */
public interface ITagResponse {

	void setEncodingFormat(String encodingFormat);

	void setQuantity(int quantity);

	void setTagPrefix(String tagPrefix);

	/**
	 * Quantity and tags are set apart; nothing here ties the quantity to the array's length.
	 */
	void setTags(String[] tags);
}
