/*
 * Stand-in for the host application's UnauthorizedException, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.session;

public class UnauthorizedException extends Exception {

	private static final long serialVersionUID = 1L;
}
