package com.ibm.ts.snm.common.rulemanager;

import com.ibm.ts.snm.common.managers.IAllocationType;

/**
 * The base of the allocation types that apply blacklists to consumed ID spaces.
 */
public abstract class AbstractAllocationTypeImpl implements IAllocationType {

	/**
	 * The class is abstract, so only subclasses call this.
	 */
	protected AbstractAllocationTypeImpl() {
	}
}
