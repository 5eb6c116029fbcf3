/*
 * Maps integer ids to path strings kept in a list indexed by id, with both methods holding one
 * lock.
 */
package com.fenrenix.wfm.webservice;

import java.util.ArrayList;

public class IdToPathMapper implements Mapper<Integer, String> {
	
	private ArrayList<String> paths = new ArrayList<>();
	private Object lock = new Object();

	@Override
	public String map(Integer id) {
		synchronized (lock) {
			if (id == null || id >= paths.size() || id < 0)
				return null;
			
			return paths.get(id);
		}
	}

	@Override
	public void set(Integer id, String path) {
		synchronized (lock) {
			if (path == null || id == null)
				return;
			
			if (id >= paths.size()) {
				// Pads with nulls so the path lands at index id: size 2 and id 4 adds two nulls.
				while (id > paths.size()) {
					paths.add(null);
				}
				paths.add(path);
			}
			else
				paths.set(id, path);
		}	
	}

}
