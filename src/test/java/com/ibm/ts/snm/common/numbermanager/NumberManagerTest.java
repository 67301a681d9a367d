/*
 * Checks that unconfirming a request ID never created after a database reset raises
 * UnknownRequestIdException.
 */
package com.ibm.ts.snm.common.numbermanager;

import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.ibm.ts.snm.common.TestDatabase;
import com.ibm.ts.snm.common.jaxrpc.exception.UnknownRequestIdException;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.model.TagManager;

public class NumberManagerTest {

	@Before
	public void setUp() throws Exception {
		TestDatabase.reset();
	}

	@Test
	public void unknownRequestId() throws Exception {
		try {
			// No request with this ID exists after the reset.
			new TagManager(TagFamilyFactory.getInstance().getTagFamily("SSCC-96")).unconfirmTags(4711);
			fail("no request");
		} catch (UnknownRequestIdException expected) {
		}
	}
}
