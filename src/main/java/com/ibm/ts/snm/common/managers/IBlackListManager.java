/*
 * Declares two blacklist steps. Both report database failures through DatabaseException and bad
 * ranges through InvalidRangeException.
 */
package com.ibm.ts.snm.common.managers;

import java.text.ParseException;

import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.ts.snm.common.jaxrpc.exception.IDSpaceNotAvailableException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.InvalidRangeException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.numbermanager.IDSpace;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Applies blacklist rules and finds the ID spaces that skip them.
 */
public interface IBlackListManager {

	/**
	 * Declares RuleValidationException apart from ImplementationException, so a caller can tell a
	 * refused blacklist rule from an internal failure.
	 */
	void applyBlackList(Rule blRule) throws DatabaseException, ImplementationException, InvalidRangeException,
			RuleValidationException;

	/**
	 * Takes the current IDSpace and returns another for the rule. When none is left, the declared
	 * IDSpaceNotAvailableException reports it.
	 */
	IDSpace getNextIdSpace(Rule rul, IDSpace idSpace) throws ParseException, InvalidRangeException,
			IDSpaceNotAvailableException, DatabaseException, ImplementationException;
}
