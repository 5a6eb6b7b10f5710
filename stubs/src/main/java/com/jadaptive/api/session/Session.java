/*
 * Stand-in for the host application's Session, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.session;

import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.user.User;

import java.util.Optional;

/**
 * A signed-in user's session, kept in the HTTP session once authentication completes.
 */
public class Session {

	private final User user;

	public Session(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public static Optional<Session> getOr() {
		var session = Request.get().getSession(false);
		return Optional.ofNullable(session == null ? null : (Session) session.getAttribute(Session.class.getName()));
	}
}
