/*
 * Runs the sign-in step in which a registered mobile device signs a request. doGenerateContent
 * needs a user in the authentication state and finds or creates that user's authenticator record.
 * With no devices it redirects to registration; otherwise it continues with device authentication.
 * If no SIGN_REQUEST is in the state, generateSigningRequest builds a binary payload, stores it
 * under PAYLOAD and redirects to the sign API. If SIGN_REQUEST is set, the page stores USER and
 * DEVICES and fills hidden fields and a device dropdown from the request. Most paths leave by
 * throwing a redirect exception.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.ui.AuthenticationPage;
import com.jadaptive.api.ui.Html;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageProcessors;
import com.jadaptive.api.ui.PageRedirect;
import com.jadaptive.api.ui.UriRedirect;
import com.jadaptive.api.ui.pages.auth.Login;
import com.jadaptive.api.ui.renderers.DropdownInput;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.SigningRequest;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome",
		"jadaptive-utils" })
@PageProcessors(extensions = { "i18n" })
public class MivaRexAuthenticatorPage extends AuthenticationPage<NullForm> {

	// These are attribute keys on the AuthenticationState; CompleteSignRequestPage checks and
	// clears SIGN_RESPONSE.
	public static final String SIGN_REQUEST = "signRequest";
	public static final String SIGN_RESPONSE = "signedResponse";
	public static final String PAYLOAD = "authPayload";
	public static final String USER = "authUser";
	public static final String DEVICES = "authDevices";

	@Autowired
	private MivaRexAuthenticatorService authenticatorService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private PageCache pageCache;
	
	public MivaRexAuthenticatorPage() {
		super(NullForm.class);
	}

	@Override
	public String getIcon() {
		return "fa-mobile-retro";
	}

	@Override
	public String getUri() {
		return "mivarex-authenticator";
	}

	public String getBundle() {
		return MivaRexAuthenticatorService.BUNDLE;
	}

	@Override
	protected void doGenerateContent(Document doc)
			throws FileNotFoundException {
		
		AuthenticationState state = authenticationService.getCurrentState();
		// Without an identified user there is no record to look up, so the visitor is sent to
		// Login.
		if(!state.hasUser()) {
			throw new PageRedirect(pageCache.resolvePage(Login.class));
		}
		
		/*
		 * The authenticator keeps its own user record for each User. See if
		 * this user already has one.
		 */
		try {
			var user = authenticatorService.getAuthenticatorUser(state.getUser());
			try {
				// An empty device list means the record exists but no device was registered, and
				// this is handled the same way as a brand-new user.
				var devices = authenticatorService.getEngine().getDeviceStore().getDevices(user);
				if(devices.isEmpty())
					doRegistration(doc, user);
				else
					doDeviceAuthentication(doc, user, state, devices);
			} catch(IOException ioe) {
				// Store failures are rethrown unchecked because this method declares only
				// FileNotFoundException.
				throw new IllegalStateException(ioe.getMessage(), ioe);
			}
		}
		catch(ObjectNotFoundException onfe) {
			// Need to register the user with the authenticator first
			doRegistration(doc, authenticatorService.createUser(state.getUser()));
		}
	}

	private void doDeviceAuthentication(Document doc, AuthenticatorUser user,
			AuthenticationState state, List<? extends Device> devices) throws IOException {
		try {
			if(!state.hasUser()) {
				throw new PageRedirect(pageCache.resolvePage(Login.class));
			}
	
			var signingRequest = (SigningRequest)state.getAttribute(SIGN_REQUEST);
			// generateSigningRequest always throws, either a UriRedirect or an
			// IllegalStateException, so nothing after this branch runs on the first pass.
			if(Objects.isNull(signingRequest))
				generateSigningRequest(user, state);
			else {
				// These values are written on each pass that renders a request and replace any
				// values from an earlier pass.
				state.setAttribute(USER, user);
				state.setAttribute(DEVICES, devices);
				renderSigningRequest(doc, signingRequest, devices);
			}
		}
		catch(IOException ioe) {
			throw new IllegalStateException(ioe.getMessage(), ioe);
		}
		
	}

	// Copies each request field into the element with the matching id. jsoup's selectFirst returns
	// null when no element matches, so every id listed here must exist in the template.
	private void renderSigningRequest(Document doc, SigningRequest signingRequest, List<? extends Device> devices) throws IOException {
		doc.selectFirst("#username").val(signingRequest.getPrincipal().getName());
		doc.selectFirst("#remoteName").val(signingRequest.getRemoteName());
		doc.selectFirst("#text").val(signingRequest.getText());
		doc.selectFirst("#authorizeText").val(signingRequest.getAuthorizeText());
		doc.selectFirst("#payload").val(signingRequest.getEncodedPayload());
		doc.selectFirst("#redirectURL").val(signingRequest.getRedirectURL());
		// Flags are rendered as a decimal string; for example, the value 0 written by
		// generateSigningRequest becomes "0".
		doc.selectFirst("#flags").val(String.valueOf(signingRequest.getFlags()));
		
		
		var dropdown = new DropdownInput("fingerprint", "mivarexAuthenticator");
		doc.selectFirst("#devices").appendChild(Html.div("col-md-8", "offset-md-2", "col-8", "offset-2").appendChild(dropdown.renderInput()));
		
		var deviceNames = new HashMap<String,String>();
		// Keys are fingerprints of each device's modern public key and values are device names, so
		// two devices with the same fingerprint collapse into one entry.
		for(var d : devices) {
			deviceNames.put(SshKeyUtils.getFingerprint(SshKeyUtils.getPublicKey(d.getModernKey())), d.getName());
		}
		
		// Preselects the first key in HashMap iteration order, which is unspecified. The map is
		// never empty here because this path is reached only with a non-empty device list.
		dropdown.renderValues(deviceNames, deviceNames.keySet().iterator().next(), false);
		
		// The count is of distinct fingerprints, not devices; more than one switches the
		// instructions to the multipleDevices.text key.
		if(deviceNames.size() > 1) {
			doc.selectFirst("#deviceInstructions").attr("jad:i18n", "multipleDevices.text");
		}
	}
	
	// Writes the fields in a fixed order, so any reader must use the same order: user name, an
	// empty string, the current request's server name, prompt text, button label, int flags of 0,
	// a 4-byte random nonce, the redirect URL and 16 random bytes.
	private void generateSigningRequest(AuthenticatorUser user, AuthenticationState state) {
		
		var rnd = new SecureRandom();
		var nonce = new byte[4];
		var random = new byte[16];
		rnd.nextBytes(nonce);
		rnd.nextBytes(random);
		
		// The {response} placeholder goes into the payload as literal text.
		var redirectURL = "/app/api/authenticator/process/{response}";
		
		try(var request = new ByteArrayWriter()) {
			request.writeString(user.getName());
			request.writeString("");
			request.writeString(Request.get().getServerName());
			request.writeString("This is a prompt that will be configurable");
			request.writeString("Authorize");
			request.writeInt(0);
			request.write(nonce);
			request.writeString(redirectURL);
			request.write(random);
			
			var payload = request.toByteArray();
			
			// The raw bytes are kept in the state before redirecting, so they outlive this page
			// request.
			state.setAttribute(PAYLOAD, payload);
			
			// URL-safe Base64 lets the payload sit in a path segment. Three bytes become four
			// characters, and '=' padding is kept because the encoder is not set to omit it.
			var encoded = Base64.getUrlEncoder().encodeToString(payload);
			
			// This is thrown inside try-with-resources, so the writer closes first. UriRedirect is
			// unchecked, so the IOException catch below does not intercept it.
			throw new UriRedirect(String.format("/app/api/authenticator/sign/%s", encoded));
		}
		catch(IOException ioe) {
			throw new IllegalStateException(ioe.getMessage(), ioe);
		}

	}

	// Ignores its arguments and always redirects to RegistrationPage.
	private void doRegistration(Document doc, AuthenticatorUser user) throws FileNotFoundException {
		throw new PageRedirect(pageCache.resolvePage(RegistrationPage.class));
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, NullForm form)
			throws AccessDeniedException, FileNotFoundException {
		// No form input is processed; the method just returns false.
		return false;
	}

}
