/*
 * Shows the device registration page, where the only generated content is the source of the #qr
 * image. When a session exists, the image loads from the user QR endpoint; otherwise it loads from
 * the registration endpoint. Form submissions are not processed, because doForm returns false
 * without reading the form.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.session.Session;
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
public class RegistrationPage extends AuthenticationPage<NullForm> {

	public static final String SIGN_REQUEST = "signRequest";
	public static final String SIGN_RESPONSE = "signedResponse";
	
	public RegistrationPage() {
		super(NullForm.class);
	}

	@Override
	public String getUri() {
		return "mivarex-registration";
	}

	public String getBundle() {
		return MivaRexAuthenticatorService.BUNDLE;
	}

	@Override
	protected void doGenerateContent(Document doc)
			throws FileNotFoundException {
	
		// If the template has no #qr element, selectFirst returns null and the attr calls below
		// fail.
		var e = doc.selectFirst("#qr");
		
		// Session.getOr() yields an Optional, so a missing session selects the registration QR
		// instead of throwing.
		if(Session.getOr().isPresent()) {
			e.attr("src", "/app/api/authenticator/qr/user");
		}
		else {
			e.attr("src", "/app/api/authenticator/qr/registration");
		}
		
		
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, NullForm form)
			throws AccessDeniedException, FileNotFoundException {
		return false;
	}

}
