/*
 * Stand-in for the host application's Request, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.servlet;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class Request {

	public static HttpServletRequest get() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	public static String getRemoteAddress() {
		return get().getRemoteAddr();
	}
}
