/*
 * Serves the HTTP endpoints that the authenticator device and the browser login flow call.
 * Registration QR images wrap the engine's registration bytes in Base64; the device then posts its
 * keys to register. A verified device polls to take one pending payload, first from the authorize
 * cache, then from the sign cache, removing it on read. Answers come back through sign,
 * acceptSignature, rejectSignature or process. process checks an Ed25519 signature against the
 * payload held in the authentication state. Device endpoints prove the caller with a fingerprint,
 * timestamp and signature checked by the engine. The QR endpoints set up a context that is cleared
 * in finally.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.cache.CacheService;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.json.RequestStatus;
import com.jadaptive.api.json.RequestStatusImpl;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.permissions.AuthenticatedController;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.session.SessionTimeoutException;
import com.jadaptive.api.session.UnauthorizedException;
import com.jadaptive.api.ui.ErrorPage;
import com.jadaptive.api.ui.MessagePage;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.PageRedirect;
import com.jadaptive.api.user.User;
import com.jadaptive.api.user.UserService;
import com.jadaptive.utils.Utils;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.InvalidCredentialsException;
import com.mivarex.authenticator.server.Registration;
import com.mivarex.authenticator.server.SigningRequest;
import com.mivarex.plugins.authenticator.server.AuthenticatorUser;
import com.mivarex.plugins.authenticator.server.CompleteSignRequestPage;
import com.mivarex.plugins.authenticator.server.MivaRexAuthenticatorPage;
import com.mivarex.plugins.authenticator.server.MivaRexAuthenticatorService;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayReader;

import io.nayuki.qrcodegen.QrCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class MivaRexAuthenticatorController extends AuthenticatedController {

	private static final Logger log = LoggerFactory.getLogger(MivaRexAuthenticatorController.class);

	/**
	 * Authenticator records keyed by platform user UUID, read by mapUser before it falls back to
	 * creating one.
	 */
	@Autowired
	private TenantAwareObjectDatabase<AuthenticatorUser> authenticatorUsers;

	@Autowired
	private MivaRexAuthenticatorService authenticatorService;

	@Autowired
	private UserService userService;

	@Autowired
	private CacheService cacheService;
	
	@Autowired
	private PageCache pageCache;

	@Autowired
	private AuthenticationService authenticationService;

	/**
	 * Returns a PNG registration QR for the user bound to this session. The engine's registration
	 * bytes become Base64 text, which is encoded at medium error correction and drawn at 4 pixels
	 * per module with a 10-module quiet zone.
	 */
	@RequestMapping(value = "/app/api/authenticator/qr/user", method = {
			RequestMethod.GET }, produces = { MediaType.IMAGE_PNG_VALUE })
	public @ResponseBody byte[] generateRegistrationQR(HttpServletRequest request, HttpServletResponse response)
			throws IOException, AccessDeniedException {

		setupUserContext(request);
		try {
			// On the user's first visit mapUser creates the authenticator record, so the QR can
			// always be built.
			AuthenticatorUser user = mapUser(getCurrentUser().getUuid());
			String qrcode = Base64.getEncoder().encodeToString(
					authenticatorService.getEngine().generateRegistrationQR(Utils.getBaseURL(Request.get().getRequestURL().toString()), user));
			QrCode qr = QrCode.encodeText(qrcode, QrCode.Ecc.MEDIUM);
			// For a 57-module code the image is (57 + 2 × 10) × 4 = 308 pixels square.
			BufferedImage img = toImage(qr, 4, 10);
			ByteArrayOutputStream qrbytes = new ByteArrayOutputStream();
			ImageIO.write(img, "png", qrbytes);
			return qrbytes.toByteArray();
		} finally {
			// Runs even when encoding or writing the image throws, so the user context never
			// outlives the request.
			clearUserContext();
		}
	}

	/**
	 * Builds the same QR image as above for the user held in the current authentication state, not
	 * for a session user. It runs under the system context.
	 */
	@RequestMapping(value = "/app/api/authenticator/qr/registration",
			method = RequestMethod.GET, 
			produces = { MediaType.IMAGE_PNG_VALUE })
	public @ResponseBody byte[] generateRegistrationQRPath(HttpServletRequest request, HttpServletResponse response)
			throws IOException, AccessDeniedException {
		setupSystemContext();
		try {
			AuthenticationState state = authenticationService.getCurrentState();
			AuthenticatorUser user = mapUser(state.getUser().getUuid());
			String qrcode = Base64.getEncoder().encodeToString(
					authenticatorService.getEngine().generateRegistrationQR(Utils.getBaseURL(Request.get().getRequestURL().toString()), user));
			QrCode qr = QrCode.encodeText(qrcode, QrCode.Ecc.MEDIUM);
			BufferedImage img = toImage(qr, 4, 10);
			ByteArrayOutputStream qrbytes = new ByteArrayOutputStream();
			ImageIO.write(img, "png", qrbytes);
			return qrbytes.toByteArray();
		} finally {
			clearUserContext();
		}
	}

	/**
	 * Reports success true once any device is stored for the user in the current authentication
	 * state, so a caller can poll it to see whether registration has finished.
	 */
	@RequestMapping(value = "/app/api/authenticator/peek", method = { RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE })
	public @ResponseBody RequestStatus peekDeviceRegistration(HttpServletRequest request, HttpServletResponse response)
			throws IOException, AccessDeniedException {

		setupSystemContext();
		try {
			AuthenticationState state = authenticationService.getCurrentState();
			AuthenticatorUser user = mapUser(state.getUser().getUuid());
			// Only presence is returned; no device details leave the server.
			return new RequestStatusImpl(authenticatorService.getEngine().getDeviceStore().getDevice(user).isPresent());
		} finally {
			clearUserContext();
		}
	}

	/**
	 * Registers a device for principalId. The engine checks the registration key, public key and
	 * signature and returns the Registration record. Any failure is logged and rethrown as
	 * IllegalStateException, so the client gets an error instead of a body. An unknown principalId
	 * is one such failure.
	 */
	@RequestMapping(value = "/app/api/authenticator/register", method = {
			RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, })
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody Registration registerAuthenticator(HttpServletRequest request, HttpServletResponse response,
			@RequestParam String principalId, @RequestParam String deviceToken, @RequestParam String deviceInformation,
			@RequestParam String registrationKey, @RequestParam String publicKey, @RequestParam String signature)
			throws AccessDeniedException, IOException {

		try {
			// Throws IllegalStateException when the principal store has no entry, which lands in
			// the catch below.
			AuthenticatorUser user = getUser(principalId);

			return authenticatorService.getEngine().registerAuthenticator(user, deviceToken, deviceInformation,
					registrationKey, publicKey, signature);

		} catch (Exception e) {
			log.error("User registration failed for {}", principalId, e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets a device collect one pending payload. Each call returns at most one payload, and a call
	 * with nothing pending or an unverified device returns success false.
	 */
	@RequestMapping(value = "/app/api/authenticator/request", method = {
			RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, })
	public @ResponseBody RequestStatus collectAuthenticationRequest(HttpServletRequest request,
			HttpServletResponse response, @RequestParam String fingerprint, @RequestParam String signature,
			@RequestParam String uuid, @RequestParam long timestamp) throws IOException, AccessDeniedException {
		if (log.isInfoEnabled())
			log.info("User is requesting authentication packet [{}]", uuid);

		// getUser throws for an unknown uuid before verification. An empty result skips both
		// caches.
		Optional<Device> device = authenticatorService.getEngine().verifyDevice(getUser(uuid), timestamp, fingerprint, signature);
		if (device.isPresent()) {
			
			// Login authorizations are checked before signing requests. If both are pending for
			// one fingerprint, the sign payload waits for the next poll.
			Map<String, String> authorizeCache = cacheService.getCacheOrCreate("mivarexAuthenticatorRequests",
					String.class, String.class);
			String payload = authorizeCache.get(fingerprint);
			// Removed straight after reading so a payload is delivered once; a repeated poll gets
			// nothing for it.
			authorizeCache.remove(fingerprint);
			if (Objects.nonNull(payload)) {
				return new AuthorizeRequestStatus(true, payload, "authorize");
			}
			
			Map<String, String> signCache = cacheService.getCacheOrCreate("mivarexSignRequests",
					String.class, String.class);
			payload = signCache.get(fingerprint);
			// Same read-then-remove rule as for the authorize cache.
			signCache.remove(fingerprint);
			if (Objects.nonNull(payload)) {
				return new AuthorizeRequestStatus(true, payload, "sign");
			}
		}
		
		return new RequestStatusImpl(false);
	}

	/**
	 * Always refuses: it logs the uuid and throws AccessDeniedException without using any other
	 * parameter.
	 */
	@RequestMapping(value = "/app/api/authenticator/login", method = { RequestMethod.GET }, produces = {
	MediaType.APPLICATION_JSON_VALUE })
	public void loginUser(HttpServletRequest request, HttpServletResponse response,
			@RequestParam String fingerprint, @RequestParam String signature, @RequestParam String uuid,
			@RequestParam String url, @RequestParam long timestamp) throws IOException, AccessDeniedException, UnauthorizedException, SessionTimeoutException {

		if (log.isInfoEnabled())
			log.info("User is requesting authenticator login [{}]", uuid);

		throw new AccessDeniedException();
	}

	/**
	 * Stores the device's signed answer under the request uuid for whatever waits on that cache. A
	 * second post for the same uuid replaces the first. It always reports success.
	 */
	@RequestMapping(value = "/app/api/authenticator/sign", method = {
			RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, })
	public @ResponseBody RequestStatus sign(HttpServletRequest request, HttpServletResponse response,
			@RequestParam String signature, @RequestParam String uuid, @RequestParam(required = false) boolean biometricProvided, 
			@RequestParam(required = false)  String encryptedPassword) {
		if(log.isInfoEnabled())
			log.info("Received signed authentication packet for request {}", uuid);
		Map<String, AuthenticatorResponse> cache = cacheService.getCacheOrCreate("mivarexAuthenticatorSign",
				String.class, AuthenticatorResponse.class);
		cache.put(uuid, new AuthenticatorResponse(true, signature, encryptedPassword, biometricProvided));
		return new RequestStatusImpl(true);
	}

	/**
	 * Lets a remote application ask the user's device to sign a payload. An unknown username
	 * returns failure with a fixed message. Otherwise the engine call runs inside that user's
	 * context, and its result is wrapped in a SignRequestStatus.
	 */
	@RequestMapping(value = "/app/api/authenticator/signPayload", produces = MediaType.APPLICATION_JSON_VALUE, method = {
			RequestMethod.POST })
	public @ResponseBody RequestStatus signPayload(HttpServletRequest request, HttpServletResponse resp, 
			@RequestParam String username, @RequestParam String fingerprint, @RequestParam String remoteName, 
			@RequestParam(required = false) String text, @RequestParam(required = false) String authorizeText, 
			@RequestParam(required = false, defaultValue = "0") Integer flags, @RequestParam String payload) throws IOException, AccessDeniedException, UnauthorizedException, InterruptedException, ExecutionException {

		User principal = userService.getUser(username);
		if(Objects.isNull(principal)) {
			return new RequestStatusImpl(false, "Invalid credetials.");
		}

		setupUserContext(principal);
		try {
			// Without text, for user "user1" and remoteName "app" the prompt reads "user1 wants to
			// login from the remote application app?". authorizeText is not used.
			String authorizationText = StringUtils.defaultString(text, String.format("%s wants to login from the remote application %s?", username, remoteName));
			// Also passes the caller's remote address, a title of "Login from <remoteName>" and
			// the flags, which default to 0.
			return new SignRequestStatus(authenticatorService.getEngine().signPayload(username, fingerprint, remoteName, Optional.of(Request.getRemoteAddress()), 
					Optional.of(String.format("Login from %s", remoteName)), Optional.of(authorizationText), Optional.of(flags), payload));
		}
		catch(Throwable ex) {
			log.error("Failed to authorize {} with device {} for payload sign", username, remoteName, ex);
			return new RequestStatusImpl(false, ex.getMessage());
		}
		finally {
			clearUserContext();
		}
	}

	/**
	 * Hands the device's signature for the pending request uuid to the engine. Success is returned
	 * once accept returns without throwing.
	 */
	@RequestMapping(value = "/app/api/authenticator/acceptSignature", produces = MediaType.APPLICATION_JSON_VALUE, method = {
			RequestMethod.POST })
	public @ResponseBody RequestStatus deliverSignature(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam String uuid, @RequestParam String signature) {
		authenticatorService.getEngine().accept(uuid, signature);
		return new RequestStatusImpl(true);
	}

	/**
	 * Passes the device's numeric rejection reason for the request uuid to the engine. It returns
	 * success once reject returns.
	 */
	@RequestMapping(value = "/app/api/authenticator/rejectSignature", produces = MediaType.APPLICATION_JSON_VALUE, method = {
			RequestMethod.POST })
	public @ResponseBody RequestStatus rejectSignature(HttpServletRequest request, HttpServletResponse response, @RequestParam String uuid, @RequestParam Integer reason) {
		authenticatorService.getEngine().reject(uuid, reason);
		return new RequestStatusImpl(true);
	}

	/**
	 * Lets a device remove its own registration after the same verification used for polling. A
	 * failed check returns "Unverified". Any thrown error, including an unknown uuid, becomes
	 * failure carrying its message.
	 */
	@RequestMapping(value = "/app/api/authenticator/delete", method = {
			RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, })
	public @ResponseBody RequestStatus deleteAuthenticator(HttpServletRequest request, HttpServletResponse response,
			@RequestParam String fingerprint, @RequestParam String signature, @RequestParam String uuid,
			@RequestParam long timestamp) throws IOException, AccessDeniedException {
		try {
			Optional<Device> device = authenticatorService.getEngine().verifyDevice(getUser(uuid), timestamp, fingerprint, signature);
			if(device.isPresent()) {
				authenticatorService.getEngine().getDeviceStore().delete(device.get());
				return new RequestStatusImpl(true);
			}
			else {
				return new RequestStatusImpl(false, "Unverified");
			}
		}
		catch(Throwable e) {
			return new RequestStatusImpl(false, e.getMessage());
		}
	}
	
	

	/**
	 * Processes a signed response for the current authentication state and
	 * redirects to the completion page if the signature matches the stored
	 * payload.
	 *
	 * @param request  HTTP request
	 * @param response HTTP response
	 * @param resp     URL-safe Base64 encoded response
	 * 
	 * @throws AccessDeniedException if access is denied
	 * @throws IOException           on I/O error
	 */
	@RequestMapping(value = "/app/api/authenticator/process/{resp}", method = { RequestMethod.POST, RequestMethod.GET })
	public void process(HttpServletRequest request, HttpServletResponse response, 
			@PathVariable String resp) 
			throws AccessDeniedException, IOException {
		// Rejects an empty path value before the authentication state is touched.
		if (StringUtils.isEmpty(resp)) {
			log.error("No response to process, and no message supplied.");
			throw new IllegalStateException("There was no response to process!");
		}
		AuthenticationState state = authenticationService.getCurrentState();
		
		// URL-safe alphabet, because the value travels in the path. Malformed input throws
		// IllegalArgumentException.
		byte[] responseBytes = Base64.getUrlDecoder().decode(resp); 		

		// The bytes the page flow stored earlier; the device's signature must verify over exactly
		// these.
		byte[] payload = (byte[]) state.getAttribute(MivaRexAuthenticatorPage.PAYLOAD);
		
		// Response layout: a boolean; if true, a biometrics provider string, the fingerprint, a
		// 32-bit flags value and the binary signature; then a message string read on every failure
		// path. The provider and flags are read only to advance past them.
		try (ByteArrayReader reader = new ByteArrayReader(responseBytes)) {
			boolean success = reader.readBoolean();
			if(success) {
				String biometricsProvider = reader.readString();
				String fingerprint = reader.readString();
				int flags = (int) reader.readInt(); 
				byte[] signature = reader.readBinaryString();
				
				// The device is taken from the list kept in the authentication state, not from the
				// store. An unknown fingerprint throws IllegalStateException.
				Device device = getDevice((List<? extends Device>) state.getAttribute(MivaRexAuthenticatorPage.DEVICES), fingerprint);
				
				PublicKey key = SshKeyUtils.getPublicKey(device.getModernKey()).getJCEPublicKey();

				/* Check that the signature we got matches the payload we sent it! */
				if(verify(key, payload, signature)) {
					// Keeps the still-encoded response for CompleteSignRequestPage. The
					// PageRedirect is thrown to end the request with a redirect.
					state.setAttribute(MivaRexAuthenticatorPage.SIGN_RESPONSE, resp);
					throw new PageRedirect(pageCache.resolvePage(CompleteSignRequestPage.class));
				}
			}
			// Reached when success is false, or when the signature does not match. In the second
			// case the message follows the signature in the buffer.
			String message = reader.readString();
			throw new PageRedirect(
					new MessagePage("mivarexAuthenticator", "invalid.signature.title", "invalid.signature.message", "fa-exclamation-triangle", message));
		}
	}

	/**
	 * Scans in order, comparing the SSH fingerprint of each device's modern key with the one sent,
	 * and returns the first match.
	 */
	private Device getDevice(List<? extends Device> devices, String fingerprint) throws IOException {
		for(var device : devices) {
			if(SshKeyUtils.getFingerprint(device.getModernKey()).equals(fingerprint)) {
				return device;
			}
		}
		throw new IllegalStateException("Unknown device for " + fingerprint);
	}

	/**
	 * Chooses the check by the key's JCE algorithm name. Both accepted names are verified with an
	 * Ed25519 Signature; any other name throws IOException.
	 */
	public boolean verify(PublicKey key, byte[] payload, byte[] sig) throws IOException {
		switch(key.getAlgorithm()) {
		case "Ed25519":
			return verifyEd25519Signature(key, payload, sig);
		case "EdDSA":
			return verifyEdDSASignature(key, payload, sig);
		default:
			throw new IOException("Unsupport algorithm " + key.getAlgorithm());
		}
	}

	/**
	 * Returns false when the signature does not match. Key or signature errors and a missing
	 * provider become IOException, so callers handle one checked type.
	 */
	private boolean verifyEd25519Signature(PublicKey key, byte[] payload, byte[] sig) throws IOException {
		try {
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(key);
			verifier.update(payload);
			return verifier.verify(sig);
		} catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Same steps as verifyEd25519Signature: keys that report "EdDSA" are still checked through the
	 * "Ed25519" Signature instance.
	 */
	private boolean verifyEdDSASignature(PublicKey key, byte[] payload, byte[] sig) throws IOException {
		try {
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(key);
			verifier.update(payload);
			return verifier.verify(sig);
		} catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Parses a signing request passed in the path and keeps it in the authentication state under
	 * SIGN_REQUEST. The request then always ends in a redirect: to the authenticator page on
	 * success, or to an error page when the engine rejects the credentials.
	 */
	@RequestMapping(value = "/app/api/authenticator/sign/{request}", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = { MediaType.TEXT_HTML_VALUE, })
	public void sign(HttpServletRequest req, HttpServletResponse response, @PathVariable String request)
			throws IOException, AccessDeniedException {

		try {
			SigningRequest signRequest = authenticatorService.getEngine().parse(request);
			AuthenticationState state = authenticationService.getCurrentState();
			state.setAttribute(MivaRexAuthenticatorPage.SIGN_REQUEST, signRequest);
			throw new PageRedirect(pageCache.resolvePage(MivaRexAuthenticatorPage.class));
		} catch (InvalidCredentialsException e) {
			throw new PageRedirect(new ErrorPage(e));
		}

	}

	/**
	 * Looks the principal up in the engine's store. A missing entry is logged and throws
	 * IllegalStateException("Invalid registration request"), whichever endpoint called it.
	 */
	private AuthenticatorUser getUser(String principalId) throws IOException {
		Optional<AuthenticatorUser> user = authenticatorService.getEngine().getPrinicpalStore().get(principalId);
		if(user.isEmpty()) {
			log.warn("User registration does not exist for {}", principalId);
			throw new IllegalStateException("Invalid registration request");
		}
		return user.get();
	}

	/**
	 * Load-or-create: on ObjectNotFoundException it fetches the platform User with the same UUID
	 * and has the service create the authenticator record.
	 */
	private AuthenticatorUser mapUser(String principalUUID) throws IOException {
		try {
			return authenticatorUsers.get(principalUUID, AuthenticatorUser.class);
		} catch (ObjectNotFoundException e) {
			return authenticatorService.createUser((User)userService.getObjectByUUID(principalUUID));
		}
	}

	/**
	 * Verifies the device as in polling, then has the engine store the new token for the user. Any
	 * failure, including an unknown uuid, is logged and answered with a plain success false and no
	 * message.
	 */
	@RequestMapping(value = "/app/api/authenticator/refreshToken", method = {
			RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, })
	public @ResponseBody RequestStatus refreshToken(HttpServletRequest request, HttpServletResponse response, @RequestParam String fingerprint, @RequestParam String signature,
			@RequestParam String uuid, @RequestParam long timestamp, @RequestParam String token) throws IOException, AccessDeniedException {

		try {
			authenticatorService.getEngine().refreshToken(getUser(uuid), timestamp, fingerprint, signature, token);
			return new RequestStatusImpl(true);
		} catch(Exception e) {
			log.error("Failed to update users {} firebase token", uuid, e);
		}
		
		return new RequestStatusImpl(false);
	}

	/**
	 * Renders a QR Code as an image with a quiet zone border, using white for
	 * light modules and black for dark modules.
	 * 
	 * @param qr     QR Code to draw
	 * @param scale  the side length (measured in pixels) of each module
	 * @param border the number of border modules to add
	 * @return an image of the QR Code
	 * @throws NullPointerException     if the QR Code is {@code null}
	 * @throws IllegalArgumentException if scale &lt; 1 or border &lt; 0
	 */
	private static BufferedImage toImage(QrCode qr, int scale, int border) {
		// White (0xFFFFFF) for light modules and black (0x000000) for dark ones.
		return toImage(qr, scale, border, 0xFFFFFF, 0x000000);
	}

	/**
	 * Renders a QR Code as an image with a quiet zone border.
	 * <p>
	 * This method can render QR Codes with custom colors.
	 * 
	 * @param qr         QR Code to draw
	 * @param scale      the side length (measured in pixels) of each module
	 * @param border     the number of border modules to add, which must be
	 *                   non-negative
	 * @param lightColor the color to use for light modules, in 0xRRGGBB format
	 * @param darkColor  the color to use for dark modules, in 0xRRGGBB format
	 * @return an image of the QR Code
	 * @throws NullPointerException     if the QR Code is {@code null}
	 * @throws IllegalArgumentException if scale &lt; 1 or border &lt; 0, or if
	 *                                  the resulting image would be too large
	 */
	private static BufferedImage toImage(QrCode qr, int scale, int border, int lightColor, int darkColor) {
		Objects.requireNonNull(qr);
		if (scale <= 0 || border < 0)
			throw new IllegalArgumentException("Value out of range");
		// Overflow guard: border * 2L is computed in long, then (size + 2·border) · scale must fit
		// an int. For size 57, border 10 and scale 4, 77 is far below Integer.MAX_VALUE / 4.
		if (border > Integer.MAX_VALUE / 2 || qr.size + border * 2L > Integer.MAX_VALUE / scale)
			throw new IllegalArgumentException("Scale or border too large");

		BufferedImage result = new BufferedImage((qr.size + border * 2) * scale, (qr.size + border * 2) * scale,
				BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < result.getHeight(); y++) {
			for (int x = 0; x < result.getWidth(); x++) {
				// Maps a pixel to module coordinates. With scale 4 and border 10, pixel 40 gives
				// module 0 and pixel 39 gives −1. qrcodegen returns false for coordinates outside
				// the code, so the border draws light.
				boolean color = qr.getModule(x / scale - border, y / scale - border);
				result.setRGB(x, y, color ? darkColor : lightColor);
			}
		}
		return result;
	}

}
