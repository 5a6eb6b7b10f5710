/*
 * Checked exception that carries the redirect URL, principal name and remote name along with an
 * optional message, so a handler can send the user onward; the engine's parse throws it.
 */
package com.mivarex.authenticator.server;

public class InvalidCredentialsException extends Exception {

	private final String redirectURL;
	private final String principalName;
	private final String remoteName;
	
    /**
     * Without a message, getMessage() returns null, as with any Throwable.
     */
    public InvalidCredentialsException(String redirectURL, String principalName, String remoteName) {
    	this.redirectURL = redirectURL;
    	this.principalName = principalName;
    	this.remoteName = remoteName;
    }

    public InvalidCredentialsException(String redirectURL, String principalName, String remoteName, String message) {
        super(message);
    	this.redirectURL = redirectURL;
    	this.principalName = principalName;
    	this.remoteName = remoteName;
    }

    public String getRemoteName() {
		return remoteName;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	public String getPrincipalName() {
		return principalName;
	}
}
