/*
 * Stand-in for the host application's AccessDeniedException, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.permissions;

public class AccessDeniedException extends Exception {

	private static final long serialVersionUID = 1L;
}
