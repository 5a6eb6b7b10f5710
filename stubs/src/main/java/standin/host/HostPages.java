/*
 * Stand-in for the host application's page server, which can't be had here: pages at
 * /app/ui/{uri}, the stand-in identity step, and the redirects that pages and controllers throw.
 */
package standin.host;

import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.ui.HtmlPage;
import com.jadaptive.api.ui.PageRedirect;
import com.jadaptive.api.ui.UriRedirect;
import com.jadaptive.api.user.UserService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@ControllerAdvice
public class HostPages {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private HostAuthentication authentication;

	@Autowired
	private UserService users;

	/**
	 * The stand-in identity step: names the user, then goes to the registered authentication page.
	 */
	@GetMapping("/app/ui/login")
	public void login(@RequestParam String username) {
		authentication.getCurrentState().setUser(users.getUser(username));
		throw new PageRedirect(authentication.resolvePage(authentication.getAuthenticationPage()));
	}

	@RequestMapping("/app/ui/{uri}")
	public void page(@PathVariable String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		for (var page : context.getBeansOfType(HtmlPage.class).values()) {
			if (uri.equals(page.getUri())) {
				write(page.generate(uri, request, response), response);
				return;
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/**
	 * A page with an address is redirected to; one without is shown in place.
	 */
	@ExceptionHandler(PageRedirect.class)
	public void pageRedirect(PageRedirect redirect, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		var page = redirect.getPage();
		if (page.getUri() != null)
			response.sendRedirect("/app/ui/" + page.getUri());
		else
			write(((HtmlPage) page).generate(null, request, response), response);
	}

	@ExceptionHandler(UriRedirect.class)
	public void uriRedirect(UriRedirect redirect, HttpServletResponse response) throws IOException {
		response.sendRedirect(redirect.getUri());
	}

	@ExceptionHandler(AccessDeniedException.class)
	public void accessDenied(HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	private static void write(Document document, HttpServletResponse response) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(document.outerHtml());
	}
}
