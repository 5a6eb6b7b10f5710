/*
 * Stand-in for the host application's object database, which can't be had here: objects in
 * memory by uuid, personal objects by their owner's uuid.
 */
package standin.host;

import com.jadaptive.api.db.PersonalObjectDatabase;
import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.repository.PersonalUUIDEntity;
import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.user.User;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ObjectStore<T extends UUIDEntity> implements TenantAwareObjectDatabase<T>, PersonalObjectDatabase<T> {

	private final Map<String, Object> objects = new ConcurrentHashMap<>();

	@Override
	public T get(String uuid, Class<T> type) {
		var object = objects.get(uuid);
		if (!type.isInstance(object))
			throw new ObjectNotFoundException("No " + type.getSimpleName() + " " + uuid);
		return type.cast(object);
	}

	@Override
	public T get(Class<T> type, SearchField... fields) {
		return all(type).stream()
				.filter(o -> Arrays.stream(fields).allMatch(f -> Objects.equals(f.getValue(), field(o, f.getField()))))
				.findFirst().orElseThrow(() -> new ObjectNotFoundException("No matching " + type.getSimpleName()));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public T max(Class<T> type, String field) {
		return all(type).stream().filter(o -> field(o, field) != null)
				.max((a, b) -> ((Comparable) field(a, field)).compareTo(field(b, field)))
				.orElseThrow(() -> new ObjectNotFoundException("No " + type.getSimpleName()));
	}

	@Override
	public void saveOrUpdate(T object) {
		if (object.getUuid() == null)
			object.setUuid(UUID.randomUUID().toString());
		objects.put(object.getUuid(), object);
	}

	@Override
	public Collection<T> getPersonalObjects(Class<T> type, User owner) {
		return all(type).stream().filter(o -> owner.getUuid().equals(((PersonalUUIDEntity) o).getOwnerUUID()))
				.collect(Collectors.toList());
	}

	@Override
	public void deletePersonalObject(T object) {
		objects.remove(object.getUuid());
	}

	private Collection<T> all(Class<T> type) {
		return objects.values().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	private static Object field(Object object, String name) {
		for (var type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				var field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return null;
	}
}
