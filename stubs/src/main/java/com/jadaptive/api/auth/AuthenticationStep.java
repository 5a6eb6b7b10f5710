/*
 * Stand-in for the host application's AuthenticationStep, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.auth;

import org.pf4j.ExtensionPoint;

public interface AuthenticationStep extends ExtensionPoint {

	String getResourceKey();

	boolean isIdentityStep();

	boolean isSecretStep();

	String getConfigurationPage();

	String getBundle();

	boolean isReady();
}
