/*
 * Stand-in for the host application's SingletonUUIDEntity, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.repository;

public abstract class SingletonUUIDEntity extends UUIDEntity {

	private static final long serialVersionUID = 1L;
}
