/*
 * Read-only view of what registering a device produced: identity, keys, fingerprints, signature
 * and TOTP value.
 */
package com.mivarex.authenticator.server;

/**
 * Result of a registration.
 */
public interface Registration {
     String getUuid();
    
	
     String getUsername();

	
     String getEmail();
	
    
     String getSignature();

	
     String getPublicKey();

	
	String getFingerprint();
	

     String getTotp();

	
	 String getRsaPrivateKey();

    
     String getRsaFingerprint();

	
     String getModernKey();

	
	String getLegacyKey();
}
