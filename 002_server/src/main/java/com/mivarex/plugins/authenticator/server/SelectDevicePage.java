/*
 * Defines an authentication page at mivarex-select-device in the authenticator bundle that adds
 * nothing to its template. Content generation does nothing, and doForm returns false without
 * reading the NullForm.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.ui.AuthenticationPage;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageProcessors;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome",
		"jadaptive-utils" })
@PageProcessors(extensions = { "i18n" })
public class SelectDevicePage extends AuthenticationPage<NullForm> {

	public SelectDevicePage() {
		super(NullForm.class);
	}

	@Override
	public String getUri() {
		return "mivarex-select-device";
	}

	public String getBundle() {
		return MivaRexAuthenticatorService.BUNDLE;
	}

	// Leaves the document untouched, so the page shows exactly what its template contains.
	@Override
	protected void doGenerateContent(Document document)
			throws FileNotFoundException {
		
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, NullForm form)
			throws AccessDeniedException, FileNotFoundException {
		return false;
	}

}
