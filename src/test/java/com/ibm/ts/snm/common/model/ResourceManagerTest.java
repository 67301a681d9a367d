/*
 * Exercises ResourceManager against a test database that is reset before each test. It covers
 * create, import, lookup by ID, by identifier and format and by name, listing, filtered and paged
 * queries, update and delete. Resources are built by the tag family of their encoding format, and
 * the tests check what was stored by reading SID_RESOURCE rows directly. Several tests commit or
 * close the shared connection to show what a refused call left behind, and failure hooks armed in
 * a test are cleared after it.
 */
package com.ibm.ts.snm.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.testexception.TestExceptionUtility;
import com.ibm.ts.snm.common.TestDatabase;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.DuplicateResourceException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.ResourceNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.UpdateResourceFailureException;
import com.ibm.ts.snm.common.jaxrpc.filters.ResourceFilter;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.rulemanager.RulesManager;
import com.ibm.ts.snm.common.rulemanager.RulesManagerTest;

public class ResourceManagerTest {

	/**
	 * JUnit 4 makes a new instance for each test, so this manager is not shared between tests;
	 * what does carry over lives in the database and ResourceCache.
	 */
	private final ResourceManager manager = new ResourceManager();

	@Before
	public void setUp() throws Exception {
		// Each test assumes it starts without any of the resources it creates.
		TestDatabase.reset();
	}

	@After
	public void tearDown() {
		// Disarms hooks such as the one armed in failedBatchIsNotCommitted, so they cannot fire in
		// a later test.
		TestExceptionUtility.clear();
	}

	static IResource resource(String format, String identifier, String name) throws Exception {
		// The family for the format builds the resource from identifier and format; only the name
		// is set afterwards.
		IResource resource = TagFamilyFactory.getInstance().getTagFamily(format).getResource(identifier, format);
		resource.setResourceName(name);
		return resource;
	}

	private void createThree() throws Exception {
		// The two spellings of the SSCC format are deliberate: both must be accepted, and SGTIN-96
		// gives a resource of another family.
		manager.createResource(new IResource[] { resource("sscc-96", "567568.1", "shipping"),
				resource("SSCC-96", "567568.2", "Pallets"), resource("SGTIN-96", "0652642.800031", "items") });
	}

	/** Name and encoding format as stored. */
	private static String stored(String identifier) throws Exception {
		// Returns the first matching row as "[NAME, FORMAT]"; get(0) throws if no row matches.
		return Arrays.toString(RulesManagerTest.rows("SELECT RESOURCE_NAME, ENCODING_FORMAT FROM SERIALID.SID_RESOURCE"
				+ " WHERE RESOURCE_IDENTIFIER = ?", identifier).get(0));
	}

	private static String names(IResource[] resources) {
		StringBuilder names = new StringBuilder();
		for (IResource resource : resources) {
			names.append(resource.getResourceName()).append(' ');
		}
		// Joins the names with single spaces in array order; trim drops the trailing space, and an
		// empty array gives "".
		return names.toString().trim();
	}

	@Test
	public void createStoresUpperCaseAndRefusesDuplicates() throws Exception {
		createThree();
		// Both the name "shipping" and the format "sscc-96" are stored upper case.
		assertEquals("[SHIPPING, SSCC-96]", stored("567568.1"));
		try {
			// 567568.1 in SSCC-96 already exists from createThree; the new 567568.5 comes first in
			// the batch, yet it must not survive the refusal.
			manager.createResource(new IResource[] { resource("SSCC-96", "567568.5", "new"),
					resource("SSCC-96", "567568.1", "other") });
			fail("duplicate identifier and format");
		} catch (DuplicateResourceException expected) {
		}
		// the refused batch is rolled back: a later commit stores none of it
		DatasourceFactory.getConnection().commit();
		assertEquals(0, RulesManagerTest.rows("SELECT * FROM SERIALID.SID_RESOURCE WHERE RESOURCE_IDENTIFIER = ?",
				"567568.5").size());
	}

	@Test
	public void failedBatchIsNotCommitted() throws Exception {
		TestExceptionUtility.arm("SNMCreateResourceBeforeCommit");
		try {
			manager.createResource(new IResource[] { resource("SSCC-96", "567568.1", "shipping") });
			fail("hook armed");
		} catch (ImplementationException expected) {
		}
		// Closing without a commit drops the uncommitted work, so the failed lookup shows that the
		// armed hook stopped the commit and did not only raise the exception.
		DatasourceFactory.getConnection().close();
		try {
			manager.getResource("shipping");
			fail("not committed");
		} catch (ResourceNotFoundException expected) {
		}
	}

	@Test
	public void importReturnsTheFirstDuplicate() throws Exception {
		// Import returns null when no resource in the batch is a duplicate.
		assertNull(manager.importResource(new IResource[] { resource("SSCC-96", "567568.1", "shipping") }));
		IResource duplicate = resource("SSCC-96", "567568.1", "again");
		// The second element repeats 567568.1 in SSCC-96, so import stops there and returns that
		// element.
		assertEquals(duplicate, manager.importResource(new IResource[] { resource("SSCC-96", "1234567.1", "x"), duplicate,
				resource("SSCC-96", "1234567.2", "y") }));
		// those before the duplicate are created, none after it is stored or cached
		assertEquals("1234567.1", manager.getResource("x").getResourceIdentifier());
		try {
			manager.getResource("y");
			fail("after the duplicate");
		} catch (ResourceNotFoundException expected) {
		}
	}

	@Test
	public void getByIdIdentifierAndName() throws Exception {
		createThree();
		// ResourceCache is cleared before each lookup, so the ID lookup cannot rely on anything
		// the name lookup may have cached.
		ResourceCache.getResourceCache().reset();
		// The lower-case name finds "Pallets", which is stored as PALLETS.
		IResource byName = manager.getResource("pallets");
		ResourceCache.getResourceCache().reset();
		assertEquals("PALLETS", manager.getResource(byName.getResourceID()).getResourceName());
		assertEquals("567568.2", byName.getResourceIdentifier());
		assertEquals("ITEMS", manager.getResource("0652642.800031", "SGTIN-96").getResourceName());
		try {
			manager.getResource(9999);
			fail("unknown id");
		} catch (ResourceNotFoundException expected) {
			// The message carries only the code 45803.
			assertEquals("45803", expected.getMessage());
		}
		try {
			manager.getResource("567568.9", "SSCC-96");
			fail("unknown identifier");
		} catch (ResourceNotFoundException expected) {
		}
	}

	@Test
	public void listAllLeavesOutSystemWideResources() throws Exception {
		createThree();
		// Only the three created resources come back, in creation order; no system-wide resource
		// is listed.
		assertEquals("SHIPPING PALLETS ITEMS", names(manager.getAllResources(null)));
		// Names match regardless of case: "Items" finds ITEMS.
		assertEquals("ITEMS", names(manager.getAllResources(new String[] { "Items" })));
		try {
			// A named listing with no match throws instead of returning an empty array.
			manager.getAllResources(new String[] { "none" });
			fail("named but not found");
		} catch (ResourceNotFoundException expected) {
		}
	}

	@Test
	public void filtersArePagedAndSorted() throws Exception {
		createThree();
		ResourceFilter ssccPrefix = new ResourceFilter();
		ssccPrefix.setResourceIdentifier("567568.*");
		ResourceFilter items = new ResourceFilter();
		items.setResourceName("it*");
		PaginationBean page = new PaginationBean();
		page.setStart(1);
		// Start is 1-based, and count -1 returns every match.
		page.setCount(-1);
		page.setSort_attrib("urn:ibm:ts:SerialNumberManagement:ResourceName");
		page.setSort_order("DESC");
		// The filters combine as a union: the prefix filter matches both SSCC resources and the
		// name filter matches ITEMS. Sorted by name, descending, they give SHIPPING, PALLETS,
		// ITEMS.
		assertEquals("SHIPPING PALLETS ITEMS", names(manager.getResources(new ResourceFilter[] { ssccPrefix, items }, page)));
		// a filter with only blank fields lists everything but the system-wide resources
		assertEquals("SHIPPING PALLETS ITEMS", names(manager.getResources(new ResourceFilter[] { new ResourceFilter() }, page)));
		page.setStart(2);
		page.setCount(1);
		// Start 2 with count 1 picks only the second entry of that order.
		assertEquals("PALLETS", names(manager.getResources(new ResourceFilter[] { ssccPrefix, items }, page)));
		page.setSort_attrib("urn:unknown");
		try {
			// An unknown sort attribute is refused even with null filters.
			manager.getResources(null, page);
			fail("unknown sort attribute");
		} catch (ImplementationException expected) {
		}
	}

	@Test
	public void renameAndChangeFormatWithinTheFamily() throws Exception {
		createThree();
		// The lower-case format is stored upper case, and a format of the same family is accepted.
		manager.updateResource("shipping", "cartons", "sscc-96");
		assertEquals("[CARTONS, SSCC-96]", stored("567568.1"));
		// Renaming to the same name in another case is accepted; a null format leaves the format
		// unchanged.
		manager.updateResource("cartons", "CARTONS", null);
		try {
			// "pallets" already belongs to another resource.
			manager.updateResource("cartons", "pallets", null);
			fail("name taken");
		} catch (UpdateResourceFailureException expected) {
		}
		try {
			// SGTIN-96 belongs to another family than the SSCC-96 resource.
			manager.updateResource("cartons", null, "SGTIN-96");
			fail("format of another family");
		} catch (UpdateResourceFailureException expected) {
		}
	}

	@Test
	public void deleteRefusesMissingAndRuledResources() throws Exception {
		createThree();
		Rule rule = new Rule();
		rule.setRule_name("r1");
		// Attaching a rule to pallets is what makes its later delete fail.
		rule.setResource_id(manager.getResource("pallets").getResourceID());
		rule.setEncoding_type("SSCC-96");
		rule.setAllocation_type(1);
		rule.setIdtype(0);
		rule.setRule_type(0);
		rule.setStart_id("0");
		rule.setEnd_id("999");
		rule.setPriority(1);
		new RulesManager().createRule(Arrays.asList(rule));
		try {
			// The batch mixes a deletable resource, one with a rule and one that does not exist.
			manager.deleteResources(new String[] { "shipping", "pallets", "nothing" });
			fail("missing and ruled resources");
		} catch (DeleteFailureException e) {
			String reasons = "";
			for (com.ibm.ts.snm.common.jaxrpc.exception.FailedEntityType failed : e.getFailedEntities()) {
				reasons += failed.getName() + "=" + failed.getReasonCode() + " ";
			}
			// Failures use upper-case names: the missing one has reason 1 and the one with a rule
			// has reason 2. shipping is not listed.
			assertEquals("NOTHING=1 PALLETS=2", reasons.trim());
		}
		// Delete is all or nothing: shipping survives, although it alone could have been deleted.
		assertEquals("SHIPPING PALLETS ITEMS", names(manager.getAllResources(null)));
		// The same name in two cases counts once and raises no failure.
		manager.deleteResources(new String[] { "shipping", "SHIPPING", "items" });
		assertEquals("PALLETS", names(manager.getAllResources(null)));
	}
}
