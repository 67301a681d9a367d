package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;

/**
 * Gives the tag family of an encoding format.
 */
public class TagFamilyFactory {

	private static final TagFamilyFactory factory = new TagFamilyFactory();

	private TagFamilyFactory() {
	}

	public static TagFamilyFactory getInstance() {
		return factory;
	}

	public ITagFamily getTagFamily(String encodingFormat) throws EncodingTypeNotSupportedException {
		throw new UnsupportedOperationException("TODO");
	}
}
