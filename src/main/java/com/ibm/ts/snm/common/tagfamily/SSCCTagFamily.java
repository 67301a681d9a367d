package com.ibm.ts.snm.common.tagfamily;

/**
 * The SSCC family: encoding SSCC-96, resources companyPrefix.extensionDigit (e.g. 567568.1).
 */
public class SSCCTagFamily extends EPCTagFamily {

	public static final String SSCC_96 = "SSCC-96";

	/** The largest serial: 10 digits, left by the shortest (6-digit) company prefix. */
	public static final long MAX_SSCC_96_SERIAL = 9999999999L;

	private static final SSCCTagFamily family = new SSCCTagFamily();

	private final SSCCCodec codec = new SSCCCodec();

	/**
	 * Private: getInstance returns the one shared instance, which is created when the class loads.
	 */
	private SSCCTagFamily() {
		super(SSCC_96, MAX_SSCC_96_SERIAL);
	}

	public static SSCCTagFamily getInstance() {
		return family;
	}

	protected EPCCodec getCodec() {
		return codec;
	}
}
