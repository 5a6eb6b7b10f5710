/*
 * Stand-in for the host application's EncryptionService, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.encrypt;

public interface EncryptionService {

	String encrypt(String text);

	String decrypt(String text);
}
