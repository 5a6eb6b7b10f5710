/*
 * Stand-in for the host application's AuthenticationPage, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui;

import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.permissions.AccessDeniedException;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;

/**
 * A page of a login step, with the form it reads.
 */
public abstract class AuthenticationPage<T> extends HtmlPage {

	protected AuthenticationPage(Class<T> formClass) {
	}

	public String getIcon() {
		return null;
	}

	protected abstract boolean doForm(Document document, AuthenticationState state, T form)
			throws AccessDeniedException, FileNotFoundException;
}
