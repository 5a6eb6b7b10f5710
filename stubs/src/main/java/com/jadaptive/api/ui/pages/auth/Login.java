/*
 * Stand-in for the host application's Login, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui.pages.auth;

import com.jadaptive.api.ui.HtmlPage;

/**
 * The identity step's page.
 */
public class Login extends HtmlPage {

	@Override
	public String getUri() {
		return "login";
	}
}
