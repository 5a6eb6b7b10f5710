/*
 * Stand-in for the host application's SearchField, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.db;

public class SearchField {

	private final String field;
	private final Object value;

	private SearchField(String field, Object value) {
		this.field = field;
		this.value = value;
	}

	public static SearchField eq(String field, Object value) {
		return new SearchField(field, value);
	}

	public String getField() {
		return field;
	}

	public Object getValue() {
		return value;
	}
}
