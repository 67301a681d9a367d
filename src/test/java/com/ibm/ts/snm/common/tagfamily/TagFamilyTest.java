/*
 * Exercises the tag family factory on SSCC-96 and SGTIN-96 tag URIs. A family is looked up by
 * encoding name, and its decoder and encoder are fetched from it by the same name. The decoder
 * maps each input string to either an ITag or a reason-code string. The encoder builds a prefix
 * from a request and a resource, then appends serial numbers to it. Unsupported names are expected
 * to throw EncodingTypeNotSupportedException.
 */
package com.ibm.ts.snm.common.tagfamily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.managers.IEncoder;
import com.ibm.ts.snm.common.managers.ITag;
import com.ibm.ts.snm.common.managers.ITagFamily;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;

/**
 * Tag URIs of the EPC Tag Data Standard and their decoding.
 */
public class TagFamilyTest {

	private static final String SSCC_TAG = "urn:epc:tag:sscc-96:3.0614141.1234567890";
	private static final String SGTIN_TAG = "urn:epc:tag:sgtin-96:3.0614141.112345.400";

	@Test
	public void ssccRoundTrip() throws Exception {
		// The lowercase name here and the uppercase names in the other tests resolve to the same
		// family.
		ITagFamily family = TagFamilyFactory.getInstance().getTagFamily("sscc-96");
		// The spaces around the tag check that the decoder trims its input, because the decode
		// helper looks the result up under the trimmed string.
		ITag tag = decode(family, "SSCC-96", " " + SSCC_TAG + " ");
		// The first digit of the ten-digit serial reference "1234567890" belongs to the resource
		// identifier, which leaves nine digits as the serial number.
		assertEquals("0614141.1", tag.getResourceIdentifier());
		assertEquals("234567890", tag.getSerialNumber());
		assertEquals(SSCC_TAG, tag.getTagString());

		IEncoder encoder = family.getEncoder("SSCC-96");
		String prefix = encoder.getTagPrefix(request("SSCC-96", "3"), family.getResource("0614141.1", "SSCC-96"));
		assertEquals("urn:epc:tag:sscc-96:3.0614141.1", prefix);
		// Serials are zero-padded to nine digits after the prefix, so "0007" becomes "000000007"
		// and the tag ends in "1000000007".
		assertArrayEquals(new String[] { SSCC_TAG, "urn:epc:tag:sscc-96:3.0614141.1000000007" },
				encoder.encode(prefix, new String[] { "234567890", "0007" }));
		// Ten digits do not fit the nine left after the prefix; non-digit characters fail as well.
		assertEncodeFails(encoder, prefix, "1000000000");
		assertEncodeFails(encoder, prefix, "12a");
	}

	@Test
	public void decoderReasonCodes() throws Exception {
		// Each of these inputs maps to reason code "2": an SGTIN tag, filter value 8, a serial
		// reference one digit short and one digit long.
		Map sscc = TagFamilyFactory.getInstance().getTagFamily("SSCC-96").getDecoder("SSCC-96").decode(new String[] {
				SSCC_TAG, SGTIN_TAG, "urn:epc:tag:sscc-96:8.0614141.1234567890", "urn:epc:tag:sscc-96:3.0614141.123456789",
				"urn:epc:tag:sscc-96:3.0614141.12345678901" });
		assertTrue(sscc.get(SSCC_TAG) instanceof ITag);
		assertEquals("2", sscc.get(SGTIN_TAG));
		assertEquals("2", sscc.get("urn:epc:tag:sscc-96:8.0614141.1234567890"));
		assertEquals("2", sscc.get("urn:epc:tag:sscc-96:3.0614141.123456789"));
		assertEquals("2", sscc.get("urn:epc:tag:sscc-96:3.0614141.12345678901"));

		// Rejected here are an SSCC tag, a five-digit item reference, a serial with a leading
		// zero, and serial 274877906944, one past the largest 38-bit value.
		Map sgtin = TagFamilyFactory.getInstance().getTagFamily("SGTIN-96").getDecoder("SGTIN-96").decode(new String[] {
				SSCC_TAG, "urn:epc:tag:sgtin-96:3.0614141.11234.400", "urn:epc:tag:sgtin-96:3.0614141.112345.0400",
				"urn:epc:tag:sgtin-96:3.0614141.112345.274877906944" });
		assertEquals("2", sgtin.get(SSCC_TAG));
		assertEquals("2", sgtin.get("urn:epc:tag:sgtin-96:3.0614141.11234.400"));
		assertEquals("2", sgtin.get("urn:epc:tag:sgtin-96:3.0614141.112345.0400"));
		assertEquals("2", sgtin.get("urn:epc:tag:sgtin-96:3.0614141.112345.274877906944"));
	}

	@Test
	public void unknownEncoding() throws Exception {
		// Null, empty and unknown encoding names must all throw.
		for (String format : new String[] { null, "", "GID-96", "SSCC-64" }) {
			try {
				TagFamilyFactory.getInstance().getTagFamily(format);
				fail(format);
			} catch (EncodingTypeNotSupportedException e) {
			}
		}
		try {
			// A family refuses an encoder for a format other than its own.
			TagFamilyFactory.getInstance().getTagFamily("SSCC-96").getEncoder("SGTIN-96");
			fail();
		} catch (EncodingTypeNotSupportedException e) {
		}
	}

	/**
	 * Only the encoding format and filter value vary; the other fields are fixed filler for the
	 * request.
	 */
	private static TagRequest request(String encodingFormat, String filterValue) {
		TagRequest request = new TagRequest();
		request.setEncodingFormat(encodingFormat);
		request.setFilterValue(filterValue);
		request.setResourceName("R1");
		request.setQuantity(1);
		request.setAllocationType(1);
		return request;
	}

	private static ITag decode(ITagFamily family, String encodingFormat, String tag) throws Exception {
		return (ITag) family.getDecoder(encodingFormat).decode(new String[] { tag }).get(tag.trim());
	}

	private static void assertEncodeFails(IEncoder encoder, String prefix, String number) {
		try {
			encoder.encode(prefix, new String[] { number });
			fail(number);
		} catch (ImplementationException e) {
		}
	}
}
