/*
 * Declares the plugin's singleton configuration object in the authenticator bundle. It adds no
 * fields of its own, and its resource key is the one MivaRexAuthenticatorStep's configuration page
 * path ends with.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.repository.SingletonUUIDEntity;
import com.jadaptive.api.template.ObjectDefinition;

@ObjectDefinition(bundle = MivaRexAuthenticatorService.BUNDLE, resourceKey = AuthenticatorConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
public class AuthenticatorConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 4909407309069662780L;

	public static final String RESOURCE_KEY = "authenticatorConfiguration";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
