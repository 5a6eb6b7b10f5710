/*
 * Per-principal device storage. Implementations supply listing, creation, update and deletion, and
 * both lookups here are built on getDevices.
 */
package com.mivarex.authenticator.server;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public interface DeviceStore<P extends AuthenticatorPrincipal> {
    List<? extends Device> getDevices(P principal) throws IOException;

    /**
     * Returns the first listed device, so the result depends on the order getDevices uses. An
     * empty list gives an empty Optional.
     */
    default Optional<Device> getDevice(P principal) throws IOException {
	var l = getDevices(principal);
	return l.isEmpty() ? Optional.empty() : Optional.of(l.get(0));
    }

    /**
     * A linear scan that stops at the first match.
     */
    default Optional<Device> getDeviceByFirebaseToken(P principal, String deviceToken) throws IOException {
	for (var d : getDevices(principal)) {
	    // A device with no Firebase token is skipped; a null deviceToken simply never matches.
	    if (d.getFirebaseToken() != null && d.getFirebaseToken().equals(deviceToken))
		return Optional.of(d);
	}
	return Optional.empty();
    }

    Device newDevice(String deviceName, P principal);

    void updateDevice(Device device) throws IOException;

    void delete(Device device) throws IOException;
}
