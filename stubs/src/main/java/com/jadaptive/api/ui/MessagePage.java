/*
 * Stand-in for the host application's MessagePage, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui;

import org.jsoup.nodes.Document;

/**
 * Shows a title and a message from a bundle in place, and the message given.
 */
public class MessagePage extends HtmlPage {

	private final String bundle;
	private final String titleKey;
	private final String messageKey;
	private final String message;

	public MessagePage(String bundle, String titleKey, String messageKey, String icon, String message) {
		this.bundle = bundle;
		this.titleKey = titleKey;
		this.messageKey = messageKey;
		this.message = message;
	}

	@Override
	public String getUri() {
		return null;
	}

	@Override
	public String getBundle() {
		return bundle;
	}

	@Override
	protected void doGenerateContent(Document document) {
		document.body().appendElement("h1").attr("jad:i18n", titleKey);
		document.body().appendElement("p").attr("jad:i18n", messageKey);
		document.body().appendElement("p").text(message);
	}
}
