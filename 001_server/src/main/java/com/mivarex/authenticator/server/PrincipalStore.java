/*
 * Looks up principals by name; an empty Optional means no such principal exists.
 */
package com.mivarex.authenticator.server;

import java.io.IOException;
import java.util.Optional;

public interface PrincipalStore<P extends AuthenticatorPrincipal> {

	Optional<P> get(String principalName) throws IOException;
}
