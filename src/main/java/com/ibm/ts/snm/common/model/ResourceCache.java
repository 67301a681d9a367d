/*
 * Keeps one shared, lock-guarded index of IResource objects in a single map, where each resource
 * sits under three keys: its Integer id, its upper-case name, and its identifier joined to its
 * encoding format with a bar.
 */
package com.ibm.ts.snm.common.model;

import java.util.HashMap;
import java.util.Map;

import com.ibm.ts.snm.common.managers.IResource;

/**
 * Caches resources by id, by upper case name and by identifier and encoding format.
 */
public class ResourceCache {

	private static final ResourceCache cache = new ResourceCache();

	private final Map<Object, IResource> resources = new HashMap<Object, IResource>();

	private ResourceCache() {
	}

	public static ResourceCache getResourceCache() {
		return cache;
	}

	public synchronized IResource getResource(Integer resourceId) {
		return resources.get(resourceId);
	}

	public synchronized IResource getResource(String resourceName) {
		// Names are stored upper-cased, so this lookup ignores case; a null name gives null.
		return resourceName == null ? null : resources.get(resourceName.toUpperCase());
	}

	public synchronized IResource getResource(String resourceIdentifier, String encodingFormat) {
		return resources.get(identifierKey(resourceIdentifier, encodingFormat));
	}

	public synchronized void setResource(IResource resource) {
		// Dropping every entry for this id first removes keys left by an older copy of the
		// resource, such as a former name, before the three new keys go in.
		removeEntries(resource.getResourceID());
		resources.put(Integer.valueOf(resource.getResourceID()), resource);
		resources.put(resource.getResourceName().toUpperCase(), resource);
		resources.put(identifierKey(resource.getResourceIdentifier(), resource.getEncodingFormat()), resource);
	}

	public synchronized void removeResource(String[] resourceNames) {
		for (int i = 0; i < resourceNames.length; i++) {
			IResource resource = getResource(resourceNames[i]);
			if (resource != null) {
				removeEntries(resource.getResourceID());
			}
		}
	}

	public synchronized void reset() {
		resources.clear();
	}

	private void removeEntries(int resourceId) {
		// removeIf on the values view deletes the map entries themselves, so all keys of that
		// resource go at once.
		resources.values().removeIf(resource -> resource.getResourceID() == resourceId);
	}

	private static String identifierKey(String resourceIdentifier, String encodingFormat) {
		return resourceIdentifier + "|" + encodingFormat;
	}
}
