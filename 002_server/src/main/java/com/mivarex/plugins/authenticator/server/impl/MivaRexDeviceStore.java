/*
 * Keeps authenticator devices in the platform's per-user object database. getDevices reads a
 * user's devices. newDevice builds one in memory only. updateDevice saves a device, and when its
 * id is null it first gives it a numeric uniqueId inside a transaction.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.db.PersonalObjectDatabase;
import com.jadaptive.api.db.TransactionService;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.DeviceStore;
import com.mivarex.plugins.authenticator.server.AuthenticationDevice;
import com.mivarex.plugins.authenticator.server.AuthenticatorDevice;
import com.mivarex.plugins.authenticator.server.AuthenticatorUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MivaRexDeviceStore implements DeviceStore<AuthenticatorUser> {

	@Autowired
	private PersonalObjectDatabase<AuthenticationDevice> authenticatorDevices;
	
	@Autowired
	private TransactionService transactionService; 

	@Override
	public List<? extends Device> getDevices(AuthenticatorUser principal) throws IOException {
		var res = new ArrayList<AuthenticatorDevice>();
		for(var d : authenticatorDevices.getPersonalObjects(AuthenticationDevice.class, principal.getUser())) {
			// Only AuthenticatorDevice instances are kept; other stored device types are skipped,
			// and a user with none gets an empty list.
			if(d instanceof AuthenticatorDevice) {
				res.add((AuthenticatorDevice)d);
			}
		}
		return res;
	}

	@Override
	public Device newDevice(String uuid, AuthenticatorUser principal) {
		// Nothing is saved here; updateDevice later persists the device and assigns its uniqueId.
		var dev = new AuthenticatorDevice();
		dev.setUuid(uuid);
		dev.setUser(principal);
		return dev;
	}

	public void updateDevice(Device device) throws IOException {
		
		if(Objects.isNull(device.getId())) {
			/* New device. Assign the next unique id after the current
			 * maximum, or a random one if there are no devices yet.
			 */
			transactionService.executeTransaction(() -> {
				// A random value from 100000 to 999998 is drawn each time but kept only when max
				// throws ObjectNotFoundException; otherwise a stored maximum of 500123 gives
				// 500124.
				var newId  = Long.valueOf(new Random().nextInt(100000, 999999));
				try {
					newId = authenticatorDevices.max(AuthenticationDevice.class, "uniqueId").getUniqueId() + 1l;
				} catch (ObjectNotFoundException e) {
				}
				((AuthenticationDevice)device).setUniqueId(newId);
				authenticatorDevices.saveOrUpdate((AuthenticatorDevice) device);
			});
		}
		else {
			/* Already existing device, just save the changes. 
			 */
			authenticatorDevices.saveOrUpdate((AuthenticatorDevice) device);
		}
	
	}

	@Override
	public void delete(Device device) throws IOException {
		// Like the casts in updateDevice, this throws ClassCastException for a Device that is not
		// an AuthenticatorDevice.
		authenticatorDevices.deletePersonalObject((AuthenticatorDevice) device);
	}

}
