/*
 * Stand-in for the host application's HtmlPage, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * A page made from the template beside its class, named after it.
 */
public abstract class HtmlPage implements Page {

	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response)
			throws FileNotFoundException {
	}

	protected void doGenerateContent(Document document) throws FileNotFoundException {
	}

	/**
	 * The i18n bundle the page's texts come from; none by default.
	 */
	public String getBundle() {
		return null;
	}

	/**
	 * Runs the page: beforeProcess, the template, doGenerateContent, then the texts of the
	 * elements that name a key in the bundle.
	 */
	public Document generate(String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		beforeProcess(uri, request, response);
		Document document;
		try (var template = getClass().getResourceAsStream(getClass().getSimpleName() + ".html")) {
			document = template == null ? Document.createShell("") : Jsoup.parse(template, "UTF-8", "");
		}
		doGenerateContent(document);
		var texts = new Properties();
		if (getBundle() != null) {
			try (var in = getClass().getClassLoader().getResourceAsStream("i18n/" + getBundle() + ".properties")) {
				if (in != null)
					texts.load(in);
			}
		}
		for (var element : document.getElementsByAttribute("jad:i18n"))
			element.text(texts.getProperty(element.attr("jad:i18n"), element.attr("jad:i18n")));
		return document;
	}
}
