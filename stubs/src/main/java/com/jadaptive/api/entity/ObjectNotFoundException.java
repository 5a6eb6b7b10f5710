/*
 * Stand-in for the host application's ObjectNotFoundException, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.entity;

public class ObjectNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
