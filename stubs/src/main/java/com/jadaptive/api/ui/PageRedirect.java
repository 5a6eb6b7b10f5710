/*
 * Stand-in for the host application's PageRedirect, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui;

/**
 * Thrown to send the browser to a page.
 */
public class PageRedirect extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient Page page;

	public PageRedirect(Page page) {
		this.page = page;
	}

	public Page getPage() {
		return page;
	}
}
