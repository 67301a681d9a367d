// Stand-in for the application server's user registry (the product library is not available): a
// properties file named by system property snm.security.registry, one line per user:
// user=password:group1,group2
package com.ibm.rfidic.utils.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Reads the registry file on every call. Without a registry (security off, or the file cannot be
 * read) no user and no group is known.
 */
public class WASSecurityUtil
{
	private WASSecurityUtil()
	{
	}

	/** The groups of user, or null when the user is unknown. */
	public static Set<String> getUserGroups(String user)
	{
		Properties registry = registry();
		if (user == null || registry.getProperty(user) == null)
		{
			return null;
		}
		return getGroups(registry, user);
	}

	/** True when some user of the registry is in group. */
	public static boolean isValidGroup(String group)
	{
		Properties registry = registry();
		for (String user : registry.stringPropertyNames())
		{
			if (getGroups(registry, user).contains(group))
			{
				return true;
			}
		}
		return false;
	}

	/** True when user is in the registry with this password. */
	public static boolean checkPassword(String user, String password)
	{
		String entry = (user == null) ? null : registry().getProperty(user);
		if (entry == null || password == null)
		{
			return false;
		}
		int colon = entry.lastIndexOf(':');
		return password.equals((colon >= 0) ? entry.substring(0, colon) : entry);
	}

	private static Set<String> getGroups(Properties registry, String user)
	{
		Set<String> groups = new LinkedHashSet<String>();
		String entry = registry.getProperty(user);
		int colon = entry.lastIndexOf(':');
		if (colon >= 0)
		{
			for (String group : entry.substring(colon + 1).split(","))
			{
				if (group.trim().length() > 0)
				{
					groups.add(group.trim());
				}
			}
		}
		return groups;
	}

	private static Properties registry()
	{
		Properties registry = new Properties();
		if (ContextHelper.isSecurityEnabled())
		{
			try (InputStream in = new FileInputStream(System.getProperty(ContextHelper.REGISTRY_PROPERTY).trim()))
			{
				registry.load(in);
			}
			catch (IOException e)
			{
				// an unreadable registry knows no users
			}
		}
		return registry;
	}
}
