package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.user.User;
import com.mivarex.authenticator.server.AuthenticationEngine;

/**
 * Contract for the authenticator service: bundle, module UUID and resource-key constants, plus
 * access to the engine and to creating or fetching a User's authenticator record.
 */
public interface MivaRexAuthenticatorService {

	public final static String BUNDLE = "mivarexAuthenticator";
	public final static String AUTHENTICATOR_UUID = "7ae75675-d9a9-4baa-a926-1a27634d0dd3";
	public final static String AUTHENTICATOR_RESOURCE_KEY = "mivarexAuthenticator";
	
	AuthenticationEngine<AuthenticatorUser> getEngine();
	
	AuthenticatorUser createUser(User user);

	AuthenticatorUser getAuthenticatorUser(User user);
	
}
