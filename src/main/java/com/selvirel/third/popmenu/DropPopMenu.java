/*
 * Holds only an empty click-listener interface with no methods.
 */
package com.selvirel.third.popmenu;

public class DropPopMenu {

	public interface OnItemClickListener {

	}

}
