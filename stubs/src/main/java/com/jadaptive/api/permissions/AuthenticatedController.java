/*
 * Stand-in for the host application's AuthenticatedController, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.permissions;

import com.jadaptive.api.session.Session;
import com.jadaptive.api.user.User;

import javax.servlet.http.HttpServletRequest;

import org.pf4j.ExtensionPoint;

/**
 * Base of the controllers: who the current request acts for.
 */
public abstract class AuthenticatedController implements ExtensionPoint {

	private static final ThreadLocal<User> currentUser = new ThreadLocal<>();

	/**
	 * Acts for the user signed in to the request's session; refused when nobody is.
	 */
	protected void setupUserContext(HttpServletRequest request) throws AccessDeniedException {
		setupUserContext(Session.getOr().orElseThrow(AccessDeniedException::new).getUser());
	}

	protected void setupUserContext(User user) {
		currentUser.set(user);
	}

	protected void setupSystemContext() {
		currentUser.remove();
	}

	protected void clearUserContext() {
		currentUser.remove();
	}

	protected User getCurrentUser() {
		return currentUser.get();
	}
}
