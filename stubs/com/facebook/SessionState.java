/* Stand-in for the Facebook SDK (sign-in service): the states a stand-in Session goes through. */
package com.facebook;

public enum SessionState {
	OPENED,
	CLOSED
}
