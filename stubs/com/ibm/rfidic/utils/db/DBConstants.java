// Stand-in for the framework's database layer's table-name constants (the product library is not available).
package com.ibm.rfidic.utils.db;

public class DBConstants
{
	public static final String Table_sid_resource = "SERIALID.SID_RESOURCE";

	public static final String Table_sid_policy = "SERIALID.SID_POLICY";

	public static final String Table_sid_rule = "SERIALID.SID_RULE";

	public static final String Table_serialid_inventory = "SERIALID.SERIALID_INVENTORY";
}
