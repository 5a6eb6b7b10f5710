package com.mivarex.authenticator.server;

/**
 * Manages the credentials keys for an authenticator credential.
 * 
 * 
 * @param <P> principal
 */
public interface CredentialStore<P extends AuthenticatorPrincipal> {
    /**
     * Registration keys are raw bytes, while global keys and passphrases are strings.
     */
    byte[] getRegistrationPrivateKey(P principal);

    String getGlobalPrivateKey(P principal);

    String getGlobalPrivateKeyPassphrase(P principal);

    void setRegistrationPrivateKey(P principal, byte[] privateKey);
}
