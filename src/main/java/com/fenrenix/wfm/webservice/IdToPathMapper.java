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
	public void set(Integer x, String y) {
		synchronized (lock) {
			if (y == null || x == null)
				return;
			
			if (x >= paths.size()) {
				while (x > paths.size()) {
					paths.add(null);
				}
				paths.add(y);
			}
			else
				paths.set(x, y);
		}	
	}

}
