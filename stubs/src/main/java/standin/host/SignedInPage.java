/*
 * Stand-in for the host application's page after login, which can't be had here: it shows who is
 * signed in.
 */
package standin.host;

import com.jadaptive.api.session.Session;
import com.jadaptive.api.ui.HtmlPage;

import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

@Component
public class SignedInPage extends HtmlPage {

	@Override
	public String getUri() {
		return "signed-in";
	}

	@Override
	protected void doGenerateContent(Document document) {
		document.body().appendElement("p").attr("id", "signedIn")
				.text("Signed in as " + Session.getOr().map(s -> s.getUser().getUsername()).orElse("nobody"));
	}
}
