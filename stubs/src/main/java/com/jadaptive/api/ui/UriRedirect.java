/*
 * Stand-in for the host application's UriRedirect, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui;

/**
 * Thrown to send the browser to an address.
 */
public class UriRedirect extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String uri;

	public UriRedirect(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}
}
