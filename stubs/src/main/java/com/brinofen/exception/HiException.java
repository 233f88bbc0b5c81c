/*
 * Stand-in for the platform's checked exception: it carries a message.
 */
package com.brinofen.exception;

public class HiException extends Exception {

	private static final long serialVersionUID = 1L;

	public HiException(String message) {
		super(message);
	}
}
