/*
 * Resolves a name to an operating-system account through the default file system's user lookup
 * service and wraps it as a principal. An unknown name gives an empty result; other lookup errors
 * propagate as IOException.
 */
package com.mivarex.authenticator.server.impl;

import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.PrincipalStore;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.Optional;

public class LocalPrincipalStore implements PrincipalStore<AuthenticatorPrincipal> {

	@Override
	public Optional<AuthenticatorPrincipal> get(String principalKey) throws IOException {
		UserPrincipalLookupService upls = FileSystems.getDefault().getUserPrincipalLookupService();
		try {
			UserPrincipal u = upls.lookupPrincipalByName(principalKey);
			return Optional.of(new AuthenticatorPrincipal() {
				
				@Override
				public String getName() {
					return u.getName();
				}

				// Equality and hash code go by name alone, so two lookups of the same account are
				// equal and work as the same map key.
				@Override
				public boolean equals(Object o) {
					return o instanceof AuthenticatorPrincipal && getName().equals(((AuthenticatorPrincipal)o).getName());
				}

				@Override
				public int hashCode() {
					return getName().hashCode();
				}
			});
		} catch (UserPrincipalNotFoundException e) {
			return Optional.empty();
		}
	}
}
