/*
 * Stand-in for the host application's authentication and page cache, which can't be had here: an
 * AuthenticationState per HTTP session, the page that follows the identity step, and the Session
 * that completing authentication opens.
 */
package standin.host;

import com.jadaptive.api.auth.AuthenticationModule;
import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.auth.AuthenticatorPage;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.session.Session;
import com.jadaptive.api.ui.Page;
import com.jadaptive.api.ui.PageCache;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class HostAuthentication implements AuthenticationService, PageCache {

	@Autowired
	private ApplicationContext context;

	private Class<? extends Page> authenticationPage;

	@Override
	public AuthenticationState getCurrentState() {
		var session = Request.get().getSession();
		var state = (AuthenticationState) session.getAttribute(AuthenticationState.class.getName());
		if (state == null) {
			state = new AuthenticationState();
			session.setAttribute(AuthenticationState.class.getName(), state);
		}
		return state;
	}

	@Override
	public void completeAuthentication(AuthenticationState state, Optional<AuthenticatorPage> page) {
		Request.get().getSession().setAttribute(Session.class.getName(), new Session(state.getUser()));
		state.setCurrentPage(SignedInPage.class);
	}

	@Override
	public AuthenticationModule getAuthenticationModule(String uuid) {
		return new AuthenticationModule(uuid);
	}

	@Override
	public void registerAuthenticationPage(AuthenticationModule module, Class<? extends Page> page) {
		authenticationPage = page;
	}

	public Class<? extends Page> getAuthenticationPage() {
		return authenticationPage;
	}

	@Override
	public Page resolvePage(Class<? extends Page> page) {
		return context.getBean(page);
	}
}
