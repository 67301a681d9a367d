// Stand-in for the framework's fault-injection utility (the product library is not available): a test arms
// a hook by name, and the code's call for that hook then throws a DatabaseException.
package com.ibm.rfidic.utils.testexception;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.rfidic.utils.db.DatabaseException;

public class TestExceptionUtility
{
	private static final Set<String> armed = ConcurrentHashMap.newKeySet();

	private TestExceptionUtility()
	{
	}

	/** Throws a DatabaseException when hookName is armed (it stays armed until cleared). */
	public static void throwDatabaseException(String hookName) throws DatabaseException
	{
		if (hookName != null && armed.contains(hookName))
		{
			throw new DatabaseException("Test exception at " + hookName);
		}
	}

	public static void arm(String hookName)
	{
		armed.add(hookName);
	}

	/** Disarms every hook. */
	public static void clear()
	{
		armed.clear();
	}
}
