/*
 * Finishes the authenticator step after a signed response has been recorded in the authentication
 * state. beforeProcess runs before any content is produced. If SIGN_RESPONSE is absent, it sends
 * the browser back to MivaRexAuthenticatorPage. Otherwise it clears the attribute, completes
 * authentication for this page and redirects to whatever page the state now names, so the page
 * never renders a body of its own.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticatorPage;
import com.jadaptive.api.ui.HtmlPage;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageProcessors;
import com.jadaptive.api.ui.PageRedirect;

import java.io.FileNotFoundException;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome",
		"jadaptive-utils" })
@PageProcessors(extensions = { "i18n" })
public class CompleteSignRequestPage extends HtmlPage implements AuthenticatorPage {

	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private PageCache pageCache;

	@Override
	public String getUri() {
		return "mivarex-authenticator-complete";
	}
	

	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response)
			throws FileNotFoundException {
		
		if(Objects.isNull(authenticationService.getCurrentState().getAttribute(MivaRexAuthenticatorPage.SIGN_RESPONSE))) {
			throw new PageRedirect(pageCache.resolvePage(MivaRexAuthenticatorPage.class));
		}
		// The response is cleared before completing, so a repeat visit to this URI finds nothing
		// and is sent back to the authenticator page instead of completing twice.
		authenticationService.getCurrentState().setAttribute(MivaRexAuthenticatorPage.SIGN_RESPONSE, null);
		authenticationService.completeAuthentication(authenticationService.getCurrentState(), Optional.of(this));
		
		// The current page is read after completeAuthentication, so the redirect follows the page
		// the state moved to.
		throw new PageRedirect(pageCache.resolvePage(authenticationService.getCurrentState().getCurrentPage()));
	}


	@Override
	public String getAuthenticatorUUID() {
		return MivaRexAuthenticatorService.AUTHENTICATOR_UUID;
	}

}
