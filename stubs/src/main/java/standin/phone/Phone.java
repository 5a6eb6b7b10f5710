/*
 * Stand-in for the authenticator app on a phone, which can't be had here. It does what the app
 * does with the server's formats: reads the registration QR, registers with Curve25519 and Ed25519
 * keys, checks the server's answer, proves itself and answers requests to sign.
 */
package standin.phone;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.jce.Curve25519;
import com.sshtools.common.ssh.components.jce.JCEComponentManager;
import com.sshtools.common.ssh.components.jce.SshEd25519PublicKey;
import com.sshtools.common.ssh.components.jce.SshEd25519PublicKeyJCE;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The command line keeps the phone's keys in phone.properties in the working folder:
 * register &lt;qr.png&gt; [token], approve, reject, respond &lt;payload&gt; &lt;redirectURL&gt;, refresh &lt;token&gt;,
 * delete.
 */
public class Phone {

	public static void main(String[] args) throws Exception {
		var file = Path.of("phone.properties");
		var phone = new Phone(new Properties());
		if (Files.exists(file)) {
			try (Reader in = Files.newBufferedReader(file)) {
				phone.getKeys().load(in);
			}
		}
		switch (args[0]) {
		case "register":
			try (var png = Files.newInputStream(Path.of(args[1]))) {
				var fields = phone.register(readQR(png), args.length > 2 ? args[2] : "");
				phone.registered(phone.post("/register", fields));
			}
			System.out.println("Registered with " + phone.getKeys().getProperty("server") + " as "
					+ phone.getKeys().getProperty("username") + ", key " + phone.fingerprint());
			break;
		case "approve":
		case "reject":
			System.out.println(phone.answer(args[0].equals("approve"), 60000));
			break;
		case "respond":
			System.out.println(args[2].replace("{response}", phone.response(args[1], phone.fingerprint(), 0)));
			break;
		case "refresh":
			var refresh = new java.util.HashMap<>(phone.proof(phone.fingerprint()));
			refresh.put("token", args[1]);
			System.out.println(phone.post("/refreshToken", refresh));
			break;
		case "delete":
			System.out.println(phone.post("/delete", phone.proof(phone.fingerprint())));
			break;
		default:
			throw new IllegalArgumentException("Unknown command " + args[0]);
		}
		try (Writer out = Files.newBufferedWriter(file)) {
			phone.getKeys().store(out, "The stand-in phone's keys");
		}
	}

	/**
	 * The bytes in a registration QR image, as the server draws it: upright, square, with a quiet border.
	 */
	public static byte[] readQR(InputStream png) throws IOException {
		try {
			var bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(png))));
			return Base64.getDecoder().decode(
					new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
		} catch (ReaderException e) {
			throw new IOException("No QR code in the image.", e);
		}
	}

	/**
	 * Posts a form to the server's authenticator API; answers the JSON it returns.
	 */
	public Map<?, ?> post(String path, Map<String, String> form) throws IOException, InterruptedException {
		var body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		var response = HTTP.send(HttpRequest
				.newBuilder(URI.create(keys.getProperty("server") + "/app/api/authenticator" + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body))
				.build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200)
			throw new IOException(path + " answered " + response.statusCode());
		return JSON.readValue(response.body(), Map.class);
	}

	/**
	 * Polls the server for a request to sign, with each key, and approves or rejects the first that
	 * comes within the time; answers what the server said to that, or null.
	 */
	public Map<?, ?> answer(boolean approve, long millis) throws IOException, InterruptedException {
		for (var end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(200)) {
			for (var fingerprint : new String[] { fingerprint(), keys.getProperty("rsaFingerprint") }) {
				var request = post("/request", proof(fingerprint));
				if (Boolean.TRUE.equals(request.get("success"))) {
					var pending = (String) request.get("message");
					return approve ? post("/acceptSignature", approve(pending)) : post("/rejectSignature", reject(pending));
				}
			}
		}
		return null;
	}

	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static final ObjectMapper JSON = new ObjectMapper();

	private final Properties keys;
	private byte[] secret;

	public Phone(Properties keys) {
		this.keys = keys;
	}

	public Phone() {
		this(new Properties());
	}

	public Properties getKeys() {
		return keys;
	}

	/**
	 * Reads the registration QR's bytes and answers the fields that the phone posts to register.
	 */
	public Map<String, String> register(byte[] qr, String token) throws IOException {
		try (var reader = new ByteArrayReader(qr)) {
			keys.setProperty("server", reader.readString());
			keys.setProperty("username", reader.readString());
			var serverKey = reader.readBinaryString();
			var agreement = new byte[32];
			var registrationKey = new byte[32];
			JCEComponentManager.getSecureRandom().nextBytes(agreement);
			Curve25519.keygen(registrationKey, null, agreement);
			secret = new byte[32];
			Curve25519.curve(secret, agreement, serverKey);
			var pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
			keys.setProperty("key", SshKeyUtils.getFormattedKey(pair, null));
			var encoder = Base64.getEncoder();
			return Map.of("principalId", keys.getProperty("username"), "deviceToken", token, "deviceInformation",
					"Stand-in phone", "registrationKey", encoder.encodeToString(registrationKey), "publicKey",
					encoder.encodeToString(((SshEd25519PublicKey) pair.getPublicKey()).getA()), "signature",
					encoder.encodeToString(pair.getPrivateKey().sign(secret)));
		} catch (SshException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Checks the server's signature of the registration it answered, then keeps its keys.
	 */
	public void registered(Object registration) throws IOException {
		Map<?, ?> fields = JSON.convertValue(registration, Map.class);
		try (var writer = new ByteArrayWriter()) {
			for (var name : new String[] { "uuid", "username", "email", "publicKey" })
				writer.writeString((String) fields.get(name));
			writer.writeBinaryString(secret);
			var serverKey = new SshEd25519PublicKeyJCE(Base64.getDecoder().decode((String) fields.get("publicKey")));
			if (!serverKey.verifySignature(Base64.getDecoder().decode((String) fields.get("signature")),
					writer.toByteArray()))
				throw new IOException("The server's signature of the registration does not verify.");
		} catch (SshException | GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
		for (var name : new String[] { "uuid", "fingerprint", "rsaPrivateKey", "rsaFingerprint" })
			keys.setProperty(name, (String) fields.get(name));
	}

	public String fingerprint() {
		return keys.getProperty("fingerprint");
	}

	/**
	 * The fields that prove this phone holds the key with the fingerprint: the registration's uuid,
	 * the time and the signature of both.
	 */
	public Map<String, String> proof(String fingerprint) throws IOException {
		var timestamp = System.currentTimeMillis();
		try (var writer = new ByteArrayWriter()) {
			writer.writeString(keys.getProperty("uuid"));
			writer.writeUINT64(timestamp);
			return Map.of("uuid", keys.getProperty("uuid"), "timestamp", String.valueOf(timestamp), "fingerprint",
					fingerprint, "signature", Base64.getEncoder().encodeToString(sign(fingerprint, writer.toByteArray())));
		}
	}

	/**
	 * The phone's response to a request to sign the URL-safe Base64 payload.
	 */
	public String response(String payload, String fingerprint, int flags) throws IOException {
		try (var writer = new ByteArrayWriter()) {
			writer.writeBoolean(true);
			writer.writeString("");
			writer.writeString(fingerprint);
			writer.writeInt(flags);
			writer.writeBinaryString(sign(fingerprint, Base64.getUrlDecoder().decode(payload)));
			writer.writeString("");
			return Base64.getUrlEncoder().encodeToString(writer.toByteArray());
		}
	}

	/**
	 * Signs a pending request to sign; answers the fields that the phone posts to accept it.
	 */
	public Map<String, String> approve(String pending) throws IOException {
		try (var reader = new ByteArrayReader(Base64.getUrlDecoder().decode(pending))) {
			var uuid = reader.readString();
			var payload = reader.readString();
			var fingerprint = reader.readString();
			return Map.of("uuid", uuid, "signature", response(payload, fingerprint, (int) reader.readInt()));
		}
	}

	/**
	 * Refuses a pending request to sign; answers the fields that the phone posts to reject it.
	 */
	public Map<String, String> reject(String pending) throws IOException {
		try (var reader = new ByteArrayReader(Base64.getUrlDecoder().decode(pending))) {
			return Map.of("uuid", reader.readString(), "reason", "1");
		}
	}

	private byte[] sign(String fingerprint, byte[] data) throws IOException {
		var key = fingerprint.equals(keys.getProperty("rsaFingerprint")) ? "rsaPrivateKey" : "key";
		try {
			SshKeyPair pair = SshKeyUtils.getPrivateKey(keys.getProperty(key), (String) null);
			return pair.getPrivateKey().sign(data);
		} catch (InvalidPassphraseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
