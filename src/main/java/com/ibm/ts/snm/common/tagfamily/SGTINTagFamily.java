package com.ibm.ts.snm.common.tagfamily;

/**
 * The SGTIN family: encoding SGTIN-96, resources companyPrefix.indicatorDigit+itemReference
 * (e.g. 0652642.800031).
 */
public class SGTINTagFamily extends EPCTagFamily {

	public static final String SGTIN_96 = "SGTIN-96";

	/** The largest serial of SGTIN-96: 2^38 - 1. */
	public static final long MAX_SGTIN_96_SERIAL = 274877906943L;

	/**
	 * The only instance, created when the class loads; the constructor is private, so every caller
	 * shares it and its codec.
	 */
	private static final SGTINTagFamily family = new SGTINTagFamily();

	private final SGTINCodec codec = new SGTINCodec();

	private SGTINTagFamily() {
		super(SGTIN_96, MAX_SGTIN_96_SERIAL);
	}

	public static SGTINTagFamily getInstance() {
		return family;
	}

	protected EPCCodec getCodec() {
		return codec;
	}
}
