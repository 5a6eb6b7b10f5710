package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.user.User;
import com.jadaptive.api.user.UserService;
import com.jadaptive.utils.Utils;
import com.mivarex.authenticator.server.PrincipalStore;
import com.mivarex.plugins.authenticator.server.AuthenticatorUser;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MivaRexPrincipalStore implements PrincipalStore<AuthenticatorUser> {
	
	@Autowired
	private TenantAwareObjectDatabase<AuthenticatorUser> authenticatorUsers; 
	
	@Autowired
	private UserService userService;

	@Override
	public Optional<AuthenticatorUser> get(String principalKey) throws IOException {
		try {
			// Key order matters: a UUID is looked up directly, a numeric key as uniqueId, anything
			// else as a user name whose UUID is then used.
			if(Utils.isUUID(principalKey))
				return Optional.of(authenticatorUsers.get(principalKey, AuthenticatorUser.class));
			else if(NumberUtils.isCreatable(principalKey)) {
				// isCreatable also accepts decimals and hex, which Long.parseLong rejects with
				// NumberFormatException; that maps to an empty result below.
				return Optional.of(authenticatorUsers.get(AuthenticatorUser.class, SearchField.eq("uniqueId", Long.parseLong(principalKey))));
			}
			else {
				User user = userService.getUser(principalKey);
				return Optional.of(authenticatorUsers.get(user.getUuid(), AuthenticatorUser.class));
			}
		} catch(ObjectNotFoundException | NumberFormatException onfe) {
			// Any not-found lookup, including an unknown user name or a key that is no plain
			// number, maps to an empty Optional rather than an exception.
			return Optional.empty();
		}
	}

}
