/*
 * Stand-in for the host application's AuthenticationState, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.auth;

import com.jadaptive.api.ui.Page;
import com.jadaptive.api.user.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a login stands: the user named so far, the page to go to, and what the steps keep.
 */
public class AuthenticationState {

	private User user;
	private Class<? extends Page> currentPage;
	private final Map<String, Object> attributes = new HashMap<>();

	public boolean hasUser() {
		return user != null;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Class<? extends Page> getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(Class<? extends Page> currentPage) {
		this.currentPage = currentPage;
	}
}
