/*
 * Declares how stored resources are created, looked up, renamed and deleted. A resource can be
 * found by numeric id, by name, or by identifier together with encoding format, and also in
 * batches by name or through filters with paging.
 */
package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.DuplicateResourceException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.ResourceNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.UpdateResourceFailureException;
import com.ibm.ts.snm.common.jaxrpc.filters.ResourceFilter;
import com.ibm.ts.snm.common.model.PaginationBean;

/**
 * Creates, finds, renames and deletes resources.
 */
public interface IResourceManager {

	/**
	 * Both create forms return a String and declare DuplicateResourceException for a resource that
	 * already exists.
	 */
	String createResource(IResource[] resources) throws DuplicateResourceException, ImplementationException;

	String createResource(IResource resource) throws DuplicateResourceException, ImplementationException;

	IResource getResource(int resourceId) throws ResourceNotFoundException, ImplementationException;

	/**
	 * The identifier is matched together with the encoding format, so the same identifier may need
	 * a format to pick one resource.
	 */
	IResource getResource(String resourceIdentifier, String encodingFormat) throws ResourceNotFoundException,
			ImplementationException;

	IResource getResource(String resourceName) throws ResourceNotFoundException, ImplementationException;

	IResource[] getAllResources(String[] resourceNames) throws ResourceNotFoundException, ImplementationException;

	/**
	 * Unlike getAllResources, this declares no ResourceNotFoundException; each ResourceFilter
	 * ignores null or blank fields and treats '*' as a wildcard.
	 */
	IResource[] getResources(ResourceFilter[] resourceFilters, PaginationBean paginate) throws ImplementationException;

	void deleteResources(String[] resourceNames) throws DeleteFailureException, ImplementationException;

	/**
	 * Takes the current name, a new name and an encoding format; a missing resource and a failed
	 * update are declared as separate exceptions.
	 */
	void updateResource(String resourceName, String new_resourceName, String encodingFormat)
			throws UpdateResourceFailureException, ResourceNotFoundException, ImplementationException;
}
