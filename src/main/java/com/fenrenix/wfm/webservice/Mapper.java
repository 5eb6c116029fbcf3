/*
 * Declares looking up a Y for an X and setting an X's Y.
 */
package com.fenrenix.wfm.webservice;

public interface Mapper<X, Y> {
	
	Y map(X x);
	
	void set(X x, Y y);

}
