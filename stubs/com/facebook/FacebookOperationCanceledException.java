/* Stand-in for the Facebook SDK (sign-in service): the user closed the dialog. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
