/*
 * Keeps each principal's devices in an in-memory map of lists, locking on the map for every read
 * and change. newDevice only builds a device; it is not listed until it is passed to updateDevice,
 * which adds it or replaces an equal one.
 */
package com.mivarex.authenticator.server.impl;

import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.DefaultDevice;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.DeviceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryDeviceStore<P extends AuthenticatorPrincipal> implements DeviceStore<P> {
	private static final List<Device> NO_DEVICES = Collections.emptyList();
	private Map<P, List<Device>> deviceMap = Collections.synchronizedMap(new HashMap<>());

	@Override
	public List<Device> getDevices(P principal) throws IOException {
		// A copy taken under the lock, so a caller may iterate it while devices are added or
		// deleted.
		synchronized(deviceMap) {
			return new ArrayList<>(deviceMap.getOrDefault(principal, NO_DEVICES));
		}
	}

	@Override
	public Device newDevice(String uuid, P principal) {
		DefaultDevice dev = new DefaultDevice();
		dev.setUuid(uuid);
		dev.setPrincipal(principal);
		return dev;
	}

	@Override
	public void updateDevice(Device device) throws IOException {
		synchronized(deviceMap) {
			/* A principal without devices yet needs its own modifiable list */
			@SuppressWarnings("unchecked")
			List<Device> l = deviceMap.computeIfAbsent((P)device.getUser(), k -> new ArrayList<>());
			// Matching uses Device.equals, so an equal device is replaced in place and keeps its
			// position; any other device goes at the end.
			int idx = l.indexOf(device);
			if(idx == -1)
				l.add(device);
			else
				l.set(idx, device);
		}
	}

	@Override
	public void delete(Device device) throws IOException {
		synchronized(deviceMap) {
			// For a principal with no list, the removal runs on the shared empty list and changes
			// nothing.
			@SuppressWarnings("unchecked")
			List<Device> l = deviceMap.getOrDefault((P)device.getUser(), NO_DEVICES);
			l.remove(device);
		}
	}
}
