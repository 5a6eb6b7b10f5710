/*
 * Stand-in for the host application's SessionTimeoutException, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.session;

public class SessionTimeoutException extends Exception {

	private static final long serialVersionUID = 1L;
}
