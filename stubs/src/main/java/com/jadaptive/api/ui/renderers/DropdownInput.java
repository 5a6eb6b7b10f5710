/*
 * Stand-in for the host application's DropdownInput, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui.renderers;

import java.util.Map;

import org.jsoup.nodes.Element;

/**
 * A drop-down list of values, by key.
 */
public class DropdownInput {

	private final Element select;

	public DropdownInput(String resourceKey, String bundle) {
		select = new Element("select").attr("name", resourceKey).attr("id", resourceKey);
	}

	public Element renderInput() {
		return select;
	}

	public void renderValues(Map<String, String> values, String selected, boolean i18n) {
		for (var value : values.entrySet()) {
			var option = select.appendElement("option").val(value.getKey()).text(value.getValue());
			if (value.getKey().equals(selected))
				option.attr("selected", true);
		}
	}
}
