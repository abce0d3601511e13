// Stand-in for the action helper library's exception: an action or helper step that failed.
package com.ca.nolio.rdk.dto.exception;

public class ActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
