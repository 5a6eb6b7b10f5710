/*
 * Stand-in for the host application's services, which can't be had here: transactions, caches,
 * properties, encryption, class-loader resources and users, all in memory.
 */
package standin.host;

import com.jadaptive.api.app.PropertyService;
import com.jadaptive.api.cache.CacheService;
import com.jadaptive.api.db.ClassLoaderService;
import com.jadaptive.api.db.TransactionService;
import com.jadaptive.api.encrypt.EncryptionService;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.user.User;
import com.jadaptive.api.user.UserService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.springframework.stereotype.Component;

@Component
public class HostServices implements TransactionService, CacheService, PropertyService, EncryptionService,
		ClassLoaderService, UserService {

	private final Map<String, Map<?, ?>> caches = new ConcurrentHashMap<>();
	private final Map<String, String> properties = new ConcurrentHashMap<>();
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final SecretKey key;

	/**
	 * Users come from the resource standin/host/users, a name a line; the name is the email too.
	 */
	public HostServices() throws IOException, GeneralSecurityException {
		key = KeyGenerator.getInstance("AES").generateKey();
		try (var in = new BufferedReader(new InputStreamReader(getResource("standin/host/users").openStream()))) {
			for (var name = in.readLine(); name != null; name = in.readLine()) {
				if (!name.isBlank() && !name.startsWith("#"))
					users.put(name, new User(UUID.nameUUIDFromBytes(name.getBytes()).toString(), name, name));
			}
		}
	}

	@Override
	public synchronized void executeTransaction(Runnable work) {
		work.run();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> Map<K, V> getCacheOrCreate(String name, Class<K> keyType, Class<V> valueType) {
		return (Map<K, V>) caches.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
	}

	@Override
	public String getString(String name, String defaultValue) {
		return properties.getOrDefault(name, defaultValue);
	}

	@Override
	public void setString(String name, String value) {
		properties.put(name, value);
	}

	@Override
	public String encrypt(String text) {
		try {
			var iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			var encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public String decrypt(String text) {
		try {
			var data = Base64.getDecoder().decode(text);
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
			return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public URL getResource(String name) {
		return HostServices.class.getClassLoader().getResource(name);
	}

	@Override
	public User getUser(String username) {
		var user = users.get(username);
		if (user == null)
			throw new ObjectNotFoundException("No user " + username);
		return user;
	}

	@Override
	public UUIDEntity getObjectByUUID(String uuid) {
		return users.values().stream().filter(u -> u.getUuid().equals(uuid)).findFirst()
				.orElseThrow(() -> new ObjectNotFoundException("No user " + uuid));
	}
}
