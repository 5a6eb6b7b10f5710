/*
 * Stand-in for the host application's Utils, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.utils;

import java.net.URI;
import java.security.SecureRandom;
import java.util.regex.Pattern;

public class Utils {

	private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * The scheme, host and port of a URL.
	 */
	public static String getBaseURL(String url) {
		var uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getRawAuthority();
	}

	public static String generateRandomAlphaNumericString(int length) {
		var random = new SecureRandom();
		var text = new StringBuilder();
		for (int i = 0; i < length; i++)
			text.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		return text.toString();
	}

	public static boolean isUUID(String text) {
		return UUID.matcher(text).matches();
	}
}
