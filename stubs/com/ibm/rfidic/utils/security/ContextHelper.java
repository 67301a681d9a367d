// Stand-in for the application server's security context (the product library is not available):
// security is on when system property snm.security.registry names a user registry file.
package com.ibm.rfidic.utils.security;

public class ContextHelper
{
	public static final String REGISTRY_PROPERTY = "snm.security.registry";

	private ContextHelper()
	{
	}

	public static boolean isSecurityEnabled()
	{
		String registry = System.getProperty(REGISTRY_PROPERTY);
		return registry != null && registry.trim().length() > 0;
	}
}
