/*
 * Stand-in for the host application's RequestStatus, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.json;

public interface RequestStatus {

	boolean isSuccess();

	String getMessage();
}
