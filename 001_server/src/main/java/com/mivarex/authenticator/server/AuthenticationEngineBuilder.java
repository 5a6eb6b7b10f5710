/*
 * Assembles a DefaultAuthenticationEngine from pluggable stores and services through chained
 * setters, each of which returns the same builder. The static factories stack defaults on one
 * another. The empty builder sets nothing. The base builder adds a key service wrapping a Google
 * TOTP generator and the default signing service. The local builder adds a local principal store
 * typed to AuthenticatorPrincipal. The in-memory builder adds in-memory credential and device
 * stores. build() requires five parts, supplies a default logger and wraps a missing push service
 * as an empty Optional.
 */
package com.mivarex.authenticator.server;

import com.mivarex.authenticator.server.impl.DefaultAuthenticationEngine;
import com.mivarex.authenticator.server.impl.DefaultSigningService;
import com.mivarex.authenticator.server.impl.GoogleTOTPGenerator;
import com.mivarex.authenticator.server.impl.InMemoryCredentialStore;
import com.mivarex.authenticator.server.impl.InMemoryDeviceStore;
import com.mivarex.authenticator.server.impl.LocalPrincipalStore;
import com.mivarex.authenticator.server.impl.MaverickKeyService;

import java.util.Optional;

/**
 * Builds an {@link AuthenticationEngine} from its stores and services.
 * 
 * @param <P>
 */
public class AuthenticationEngineBuilder<P extends AuthenticatorPrincipal> {

	/**
	 * A null field means unset; build() rejects null for every field except the push service and
	 * the logger.
	 */
	private PrincipalStore<P> principalStore;
	private CredentialStore<P> credentialStore;
	private DeviceStore<P> deviceStore;
	private SigningService<P> signingService;
	private KeyService<P> keyService;
	private PushNotificationService<P> pushNotificationService;
	private Logger logger;

	/**
	 * Private, so builders are obtained only through the static factories.
	 */
	private AuthenticationEngineBuilder() {
	}

	/**
	 * Create a new builder in which all stores are in memory. Authenticator
	 * functionality will only function properly during the lifetime of the Java VM
	 * process, and when restarted everything will need to be registered again.
	 * 
	 * @return engine
	 */
	public static AuthenticationEngineBuilder<AuthenticatorPrincipal> newLocalInMemoryAuthenticationEngineBuilder() {
		// The local builder already has principal, key and signing parts, so the two stores added
		// here complete everything build() requires.
		var b = newLocalAuthenticationEngineBuilder();
		b.withCredentialStore(new InMemoryCredentialStore<>());
		b.withDeviceStore(new InMemoryDeviceStore<>());
		return b;
	}

	/**
	 * Create a new builder with the local principal store.
	 * 
	 * @return engine
	 */
	public static AuthenticationEngineBuilder<AuthenticatorPrincipal> newLocalAuthenticationEngineBuilder() {
		var b = newBaseAuthenticationEngineBuilder(AuthenticatorPrincipal.class);
		b.withPrincipalStore(new LocalPrincipalStore());
		return b;
	}

	public static <P extends AuthenticatorPrincipal> AuthenticationEngineBuilder<P> newBaseAuthenticationEngineBuilder(
			Class<P> principalClass) {
		var b = newEmptyAuthenticationEngineBuilder(principalClass);
		b.withKeyService(new MaverickKeyService<>(new GoogleTOTPGenerator()));
		b.withSigningService(new DefaultSigningService<>());
		return b;
	}

	/**
	 * principalClass only fixes the type parameter P; its value is never read.
	 */
	public static <P extends AuthenticatorPrincipal> AuthenticationEngineBuilder<P> newEmptyAuthenticationEngineBuilder(
			Class<P> principalClass) {
		return new AuthenticationEngineBuilder<>();
	}

	/**
	 * Each with-method overwrites the previous value, so calling one after a factory replaces that
	 * factory's default.
	 */
	public AuthenticationEngineBuilder<P> withPrincipalStore(PrincipalStore<P> principalStore) {
		this.principalStore = principalStore;
		return this;
	}

	public AuthenticationEngineBuilder<P> withCredentialStore(CredentialStore<P> credentialStore) {
		this.credentialStore = credentialStore;
		return this;
	}

	public AuthenticationEngineBuilder<P> withDeviceStore(DeviceStore<P> deviceStore) {
		this.deviceStore = deviceStore;
		return this;
	}

	public AuthenticationEngineBuilder<P> withKeyService(KeyService<P> keyService) {
		this.keyService = keyService;
		return this;
	}

	public AuthenticationEngineBuilder<P> withLogger(Logger logger) {
		this.logger = logger;
		return this;
	}

	public AuthenticationEngineBuilder<P> withSigningService(SigningService<P> signingService) {
		this.signingService = signingService;
		return this;
	}

	public AuthenticationEngineBuilder<P> withPushNotificationService(
			PushNotificationService<P> pushNotificationService) {
		this.pushNotificationService = pushNotificationService;
		return this;
	}

	/**
	 * Build the appropriate engine
	 * 
	 * @return engine
	 */
	public AuthenticationEngine<P> build() {
		// The checks run in the order principal, credential, device, signing and key; the first
		// missing part is named in the IllegalStateException.
		if (principalStore == null) {
			throw new IllegalStateException(String.format("No %s set.", PrincipalStore.class.getName()));
		}
		if (credentialStore == null) {
			throw new IllegalStateException(String.format("No %s set.", CredentialStore.class.getName()));
		}
		if (deviceStore == null) {
			throw new IllegalStateException(String.format("No %s set.", DeviceStore.class.getName()));
		}
		if (signingService == null) {
			throw new IllegalStateException(String.format("No %s set.", SigningService.class.getName()));
		}
		if (keyService == null) {
			throw new IllegalStateException(String.format("No %s set.", KeyService.class.getName()));
		}
		// The anonymous Logger overrides nothing. It is stored in the field, so later calls to
		// build() on this builder reuse it.
		if (logger == null) {
			logger = new Logger() {
			};
		}
		// A push service that was never set becomes Optional.empty(), which makes push
		// notifications optional for the engine.
		return new DefaultAuthenticationEngine<>(deviceStore, principalStore, signingService, keyService, credentialStore,
				Optional.ofNullable(pushNotificationService), logger);
	}

}
