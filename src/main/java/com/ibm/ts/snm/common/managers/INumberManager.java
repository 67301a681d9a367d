package com.ibm.ts.snm.common.managers;

import java.util.List;
import java.util.Map;

import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RandomSerialIdRetrievalNotSupportedException;
import com.ibm.ts.snm.common.numbermanager.RequestBean;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Hands out, confirms and takes back the serial numbers of a rule.
 */
public interface INumberManager {

	/**
	 * Reserves quantity numbers of the rule under the returned request; confirmAllocation keeps
	 * them and rollbackAllocation gives them back.
	 */
	RequestBean allocateNumbers(Rule rule, int quantity, String requestSource) throws DatabaseException,
			ImplementationException;

	void confirmAllocation(RequestBean request) throws DatabaseException, ImplementationException;

	/**
	 * The numbers reserved for the request.
	 */
	String[] getNumbers(RequestBean request) throws ImplementationException;

	/**
	 * A random request has no range, so this throws RandomSerialIdRetrievalNotSupportedException.
	 */
	String[] getNumberRange(RequestBean request) throws RandomSerialIdRetrievalNotSupportedException,
			ImplementationException;

	void rollbackAllocation(RequestBean request) throws DatabaseException, ImplementationException;

	/** Returns tag string vs. reason code for the tags that were not returned. */
	Map returnNumbers(Rule rule, List tags) throws DatabaseException, ImplementationException;

	IBlockManager getBlockManager(int blockType);
}
