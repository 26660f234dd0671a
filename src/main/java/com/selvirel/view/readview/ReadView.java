/*
 * Contract for read-list items: a data string plus a TEXT or IMAGE type code that decides how
 * render treats the item.
 */
package com.selvirel.view.readview;

public interface ReadView {
	
	public final static int TEXT = 1;
	
	public final static int IMAGE = 2;
	
	public String getData();
	
	public int getType();
}
