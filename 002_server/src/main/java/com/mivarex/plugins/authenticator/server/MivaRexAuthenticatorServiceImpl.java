/*
 * Builds the authentication engine at application startup and manages each User's
 * AuthenticatorUser record. onApplicationStartup reads a Firebase credentials resource and
 * initialises push notifications. It then assembles the engine from the injected principal, device
 * and credential stores and a signing service backed by a named cache. If reading the resource
 * fails, the error is logged and the engine stays null, so getEngine throws IllegalStateException
 * from then on. The authentication page is registered with the module whether or not that setup
 * succeeded.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.app.StartupAware;
import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.cache.CacheService;
import com.jadaptive.api.db.ClassLoaderService;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.db.TransactionService;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.user.User;
import com.mivarex.authenticator.server.AuthenticationEngine;
import com.mivarex.authenticator.server.AuthenticationEngineBuilder;
import com.mivarex.authenticator.server.impl.DefaultSigningService;
import com.mivarex.authenticator.server.impl.FirebasePushNotificationService;
import com.mivarex.plugins.authenticator.server.impl.MivaRexCredentialStore;
import com.mivarex.plugins.authenticator.server.impl.MivaRexDeviceStore;
import com.mivarex.plugins.authenticator.server.impl.MivaRexPrincipalStore;

import java.io.IOException;
import java.util.Objects;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MivaRexAuthenticatorServiceImpl implements MivaRexAuthenticatorService, StartupAware {

	private static final Logger log = LoggerFactory.getLogger(MivaRexAuthenticatorServiceImpl.class);
	
	/**
	 * Null until onApplicationStartup has built the engine successfully.
	 */
	AuthenticationEngine<AuthenticatorUser> engine;
	
	@Autowired
	private MivaRexPrincipalStore principalStore;
	
	@Autowired
	private MivaRexDeviceStore deviceStore;
	
	@Autowired
	private MivaRexCredentialStore credentialStore;
	
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private TenantAwareObjectDatabase<AuthenticatorUser> authenticatorUsers;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private ClassLoaderService classService;
	
	@Autowired
	private CacheService cacheService;
	
	private FirebasePushNotificationService<AuthenticatorUser> notificationService;

	@Override
	public void onApplicationStartup() {
		try {
			// try-with-resources closes the stream once Firebase initialisation has read it.
			try(var in  = classService.getResource("mivarex-authenticator-firebase-adminsdk-qyp2i-100a79b831.json").openStream()) {
				FirebasePushNotificationService.initFirebase(in);
				notificationService = new FirebasePushNotificationService<>();
				// Pending signing requests live in a cache named mivarexSignRequests with String
				// keys and values.
				engine = 
						AuthenticationEngineBuilder
						.newBaseAuthenticationEngineBuilder(AuthenticatorUser.class)
						.withDeviceStore(deviceStore)
						.withPrincipalStore(principalStore)
						.withCredentialStore(credentialStore)
						.withPushNotificationService(notificationService)
						.withSigningService(new DefaultSigningService<>(cacheService.getCacheOrCreate("mivarexSignRequests", String.class, String.class)))
						.build();
			}
		}
		catch(IOException e) {
			// Only IOException is caught here, and the engine remains null afterwards.
			log.error("Failed to initialize Firebase notifications", e);
		}
		
		// This sits after the try/catch, so the page is registered even when engine setup failed.
		authenticationService.registerAuthenticationPage(
				authenticationService.getAuthenticationModule(MivaRexAuthenticatorService.AUTHENTICATOR_UUID), 
				MivaRexAuthenticatorPage.class);
	}

	/**
	 * Any null engine is reported as Firebase being unavailable, because the credentials-read
	 * failure is the caught case that leaves it null.
	 */
	private void assertConfiguration() {
		if (Objects.nonNull(engine)) {
			return;
		}
		
		throw new IllegalStateException("The Firebase notification service is not available!");
	}

	@Override
	public AuthenticationEngine<AuthenticatorUser> getEngine() {
		assertConfiguration();
		return engine;
	}

	@Override
	public AuthenticatorUser createUser(User user) {
		var u = new AuthenticatorUser();
		u.setUser(user);
		
		// The id starts as a random value from 100000 to 999998 (nextInt excludes its upper
		// bound). If any record exists, it becomes the current highest uniqueId plus one; for
		// example, 123456 gives 123457. max throws ObjectNotFoundException when there are no
		// records, which keeps the random id.
		transactionService.executeTransaction(() -> {
			
			 var id = (long)new Random().nextInt(100000, 999999);
			
			try { 
				var max = authenticatorUsers.max(AuthenticatorUser.class, "uniqueId"); 
				id =  max.getUniqueId() + 1l;
			}
			catch(ObjectNotFoundException onfe) { 
			}
			
			// The record reuses the User's UUID, and getAuthenticatorUser looks it up by that
			// UUID.
			u.setUuid(user.getUuid());
			u.setUniqueId(id);
			authenticatorUsers.saveOrUpdate(u);
		});
		
		return u;
	}

	@Override
	public AuthenticatorUser getAuthenticatorUser(User user) {
		// MivaRexAuthenticatorPage treats an ObjectNotFoundException from this lookup as a user
		// whose record must still be created.
		return authenticatorUsers.get(user.getUuid(), AuthenticatorUser.class);
	}

}
