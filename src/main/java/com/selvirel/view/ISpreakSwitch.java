/*
 * Declares an empty interface with no methods.
 */
package com.selvirel.view;

public interface ISpreakSwitch {
	
}
