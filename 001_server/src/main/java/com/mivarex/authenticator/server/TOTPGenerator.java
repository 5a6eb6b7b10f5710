/*
 * Produces a time-based one-time password string for a principal, with the engine passed in.
 */
package com.mivarex.authenticator.server;

public interface TOTPGenerator<P extends AuthenticatorPrincipal> {

	String generateTOTP(AuthenticationEngine<P> engine, P principal);

}
