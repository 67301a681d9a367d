/*
 * Read-only; ITagDecoder.decode maps each decodable tag string to one of these.
 */
package com.ibm.ts.snm.common.managers;

/**
 * A decoded tag.
 */
public interface ITag {

	String getResourceIdentifier();

	String getSerialNumber();

	String getTagString();
}
