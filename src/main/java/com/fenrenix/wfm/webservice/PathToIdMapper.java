/*
 * Maps path strings to integer ids in a hash map copied from the constructor argument. An unknown
 * path passed to map gets the next id, and map and set share one lock.
 */
package com.fenrenix.wfm.webservice;

import java.util.HashMap;
import java.util.Map;

public class PathToIdMapper implements Mapper<String, Integer> {

	private Map<String, Integer> pathToId = new HashMap<>();
	private Object lock = new Object();
	
	public PathToIdMapper(Map<String, Integer> pathToId) {
		if (pathToId == null)
			return;

		this.pathToId.putAll(pathToId);
	}

	@Override
	public void set(String path, Integer id) {
		synchronized (lock) {
			if (path != null && id != null)
				pathToId.put(path, id);
		}	
	}

	@Override
	public Integer map(String path) {
		synchronized (lock) {
			Integer id = pathToId.get(path);
			
			if (id == null)
				id = putPath(path);
			
			return id;
		}
	}
	
	// assigns the next free id (current map size) to the path
	private Integer putPath(String path) {
		// The new id is the map size, so with three entries the new path gets id 3.
		Integer id = pathToId.size();
		pathToId.put(path, id);
		return id;
	}

}
