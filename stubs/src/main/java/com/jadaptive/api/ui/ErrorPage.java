/*
 * Stand-in for the host application's ErrorPage, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui;

import org.jsoup.nodes.Document;

/**
 * Shows an error in place.
 */
public class ErrorPage extends HtmlPage {

	private final Throwable error;

	public ErrorPage(Throwable error) {
		this.error = error;
	}

	@Override
	public String getUri() {
		return null;
	}

	@Override
	protected void doGenerateContent(Document document) {
		document.title("Error");
		document.body().appendElement("h1").text("Error");
		document.body().appendElement("p").text(String.valueOf(error.getMessage()));
	}
}
