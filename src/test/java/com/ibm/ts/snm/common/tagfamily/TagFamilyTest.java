package com.ibm.ts.snm.common.tagfamily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestQuantityTooLargeException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestValidationException;
import com.ibm.ts.snm.common.managers.IEncoder;
import com.ibm.ts.snm.common.managers.ITag;
import com.ibm.ts.snm.common.managers.ITagFamily;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;

/**
 * Tag URIs of the EPC Tag Data Standard, their decoding and the checks of tag requests.
 */
public class TagFamilyTest {

	private static final String SSCC_TAG = "urn:epc:tag:sscc-96:3.0614141.1234567890";
	private static final String SGTIN_TAG = "urn:epc:tag:sgtin-96:3.0614141.112345.400";

	@After
	public void clearSettings() {
		System.clearProperty("maxRequestQuantity");
	}

	@Test
	public void ssccRoundTrip() throws Exception {
		ITagFamily family = TagFamilyFactory.getInstance().getTagFamily("sscc-96");
		ITag tag = decode(family, "SSCC-96", " " + SSCC_TAG + " ");
		assertEquals("0614141.1", tag.getResourceIdentifier());
		assertEquals("234567890", tag.getSerialNumber());
		assertEquals(SSCC_TAG, tag.getTagString());

		IEncoder encoder = family.getEncoder("SSCC-96");
		String prefix = encoder.getTagPrefix(request("SSCC-96", "3"), family.getResource("0614141.1", "SSCC-96"));
		assertEquals("urn:epc:tag:sscc-96:3.0614141.1", prefix);
		assertArrayEquals(new String[] { SSCC_TAG, "urn:epc:tag:sscc-96:3.0614141.1000000007" },
				encoder.encode(prefix, new String[] { "234567890", "0007" }));
		assertEncodeFails(encoder, prefix, "1000000000");
		assertEncodeFails(encoder, prefix, "12a");
	}

	@Test
	public void sgtinRoundTrip() throws Exception {
		ITagFamily family = TagFamilyFactory.getInstance().getTagFamily("SGTIN-96");
		ITag tag = decode(family, "SGTIN-96", SGTIN_TAG);
		assertEquals("0614141.112345", tag.getResourceIdentifier());
		assertEquals("400", tag.getSerialNumber());

		SGTINResource resource = new SGTINResource();
		resource.setCompanyPrefix("0614141");
		resource.setGtin14("10614141123459");
		assertEquals("0614141.112345", resource.getResourceIdentifier());
		IEncoder encoder = family.getEncoder("sgtin-96");
		String prefix = encoder.getTagPrefix(request("SGTIN-96", "3"), resource);
		assertEquals("urn:epc:tag:sgtin-96:3.0614141.112345.", prefix);
		assertArrayEquals(new String[] { SGTIN_TAG, "urn:epc:tag:sgtin-96:3.0614141.112345.274877906943" },
				encoder.encode(prefix, new String[] { "00400", "274877906943" }));
		assertEncodeFails(encoder, prefix, "274877906944");
	}

	/** Reason code 2 for every string that is no tag URI of the decoder's encoding. */
	@Test
	public void decoderReasonCodes() throws Exception {
		Map sscc = TagFamilyFactory.getInstance().getTagFamily("SSCC-96").getDecoder("SSCC-96").decode(new String[] {
				SSCC_TAG, SGTIN_TAG, "urn:epc:tag:sscc-96:8.0614141.1234567890", "urn:epc:tag:sscc-96:3.0614141.123456789",
				"urn:epc:tag:sscc-96:3.0614141.12345678901" });
		assertTrue(sscc.get(SSCC_TAG) instanceof ITag);
		assertEquals("2", sscc.get(SGTIN_TAG));
		assertEquals("2", sscc.get("urn:epc:tag:sscc-96:8.0614141.1234567890"));
		assertEquals("2", sscc.get("urn:epc:tag:sscc-96:3.0614141.123456789"));
		assertEquals("2", sscc.get("urn:epc:tag:sscc-96:3.0614141.12345678901"));

		Map sgtin = TagFamilyFactory.getInstance().getTagFamily("SGTIN-96").getDecoder("SGTIN-96").decode(new String[] {
				SSCC_TAG, "urn:epc:tag:sgtin-96:3.0614141.11234.400", "urn:epc:tag:sgtin-96:3.0614141.112345.0400",
				"urn:epc:tag:sgtin-96:3.0614141.112345.274877906944" });
		assertEquals("2", sgtin.get(SSCC_TAG));
		assertEquals("2", sgtin.get("urn:epc:tag:sgtin-96:3.0614141.11234.400"));
		assertEquals("2", sgtin.get("urn:epc:tag:sgtin-96:3.0614141.112345.0400"));
		assertEquals("2", sgtin.get("urn:epc:tag:sgtin-96:3.0614141.112345.274877906944"));
	}

	@Test
	public void requestValidatorRefusals() throws Exception {
		System.setProperty("maxRequestQuantity", "100");
		ITagFamily family = TagFamilyFactory.getInstance().getTagFamily("SSCC-96");
		TagRequestValidator validator = (TagRequestValidator) family.getRequestValidator("SSCC-96");
		TagRequest request = request("sscc-96", null);
		request.setQuantity(100);
		validator.validate(request);

		request.setQuantity(0);
		assertRefused(validator, request, RequestValidationException.class);
		request.setQuantity(101);
		assertRefused(validator, request, RequestQuantityTooLargeException.class);
		request.setQuantity(1);
		request.setFilterValue("8");
		assertRefused(validator, request, RequestValidationException.class);
		request.setFilterValue("1");
		request.setAllocationType(2);
		assertRefused(validator, request, RequestValidationException.class);
		request.setAllocationType(0);
		request.setResourceName(" ");
		assertRefused(validator, request, RequestValidationException.class);
		request.setResourceName("R1");
		request.setEncodingFormat("SGTIN-96");
		assertRefused(validator, request, EncodingTypeNotSupportedException.class);
	}

	@Test
	public void unknownEncoding() throws Exception {
		for (String format : new String[] { null, "", "GID-96", "SSCC-64" }) {
			try {
				TagFamilyFactory.getInstance().getTagFamily(format);
				fail(format);
			} catch (EncodingTypeNotSupportedException e) {
			}
		}
		try {
			TagFamilyFactory.getInstance().getTagFamily("SSCC-96").getEncoder("SGTIN-96");
			fail();
		} catch (EncodingTypeNotSupportedException e) {
		}
	}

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

	private static void assertRefused(TagRequestValidator validator, TagRequest request, Class<?> expected) {
		try {
			validator.validate(request);
			fail("accepted");
		} catch (Exception e) {
			assertEquals(expected, e.getClass());
		}
	}
}
