/*
 * Stand-in for the host application's Html, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui;

import org.jsoup.nodes.Element;

public class Html {

	public static Element div(String... classes) {
		var div = new Element("div");
		for (var c : classes)
			div.addClass(c);
		return div;
	}
}
