package com.mivarex.authenticator.server;

/**
 * Where the engine reports what it does. By default, to the platform's
 * {@link System.Logger}.
 */
public interface Logger {

	/**
	 * Logs at INFO under the engine interface's class name, whichever implementation is reporting.
	 */
	default void info(String message) {
		System.getLogger(AuthenticationEngine.class.getName()).log(System.Logger.Level.INFO, message);
	}
}
