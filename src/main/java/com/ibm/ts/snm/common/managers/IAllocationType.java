package com.ibm.ts.snm.common.managers;

import java.text.ParseException;

import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.InvalidRangeException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * An allocation type (random or sequential) applies a blacklist to the consumed part of an ID space.
 */
public interface IAllocationType {

	/**
	 * Throws when a blacklisted id of the ID space is already consumed, and quarantines the unused ones.
	 */
	void checkNumberConsumed(IEnumerator enumerator, Rule rule, Rule blRule, IRulesValidator validator, int idSpace_id,
			String idSpace_Start, long quantity, long available) throws OutOfBoundsException, DatabaseException,
			ImplementationException, InvalidRangeException, ParseException, RuleValidationException;
}
