/*
 * Plain mutable holder of the tags or numbers of a response, with their encoding format, quantity
 * and tag prefix.
 */
package com.ibm.ts.snm.common.model;

import com.ibm.ts.snm.common.managers.ITagResponse;

/**
 * The tags or numbers of a request, with their encoding format and tag prefix.
 */
public class TagResponse implements ITagResponse {
	private String encodingFormat;
	private int quantity;
	private String tagPrefix;
	/**
	 * setTags stores the given array and getTags returns that same array, so callers share it;
	 * nothing ties quantity to its length.
	 */
	private String[] tags;

	public TagResponse() {
		// do nothing
	}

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

	public String getTagPrefix() {
		return tagPrefix;
	}

	public void setTagPrefix(String tagPrefix) {
		this.tagPrefix = tagPrefix;
	}

	public String[] getTags() {
		return tags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}
}
