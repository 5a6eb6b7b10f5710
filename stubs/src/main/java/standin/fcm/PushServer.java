/*
 * Stand-in for Google's OAuth token and Firebase Cloud Messaging endpoints, which can't be reached
 * here. A proxy on loopback: it accepts the proxy's CONNECT, speaks TLS with a certificate of its
 * own (standin/fcm/push-server.p12), answers token requests with an access token, and keeps each
 * message sent to messages:send, printing it and answering its name. Starting it points this JVM's
 * HTTPS proxy at it and makes this JVM trust its certificate.
 */
package standin.fcm;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class PushServer {

	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final SSLContext tls = SSLContext.getInstance("TLS");
	private final List<Map<?, ?>> messages = new CopyOnWriteArrayList<>();

	public PushServer() throws IOException, GeneralSecurityException {
		var keys = KeyStore.getInstance("PKCS12");
		try (var in = PushServer.class.getResourceAsStream("push-server.p12")) {
			keys.load(in, "standin".toCharArray());
		}
		var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "standin".toCharArray());
		var trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		SSLContext.setDefault(tls);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
		var acceptor = new Thread(this::accept, "Stand-in push server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * The messages sent so far, as the JSON that was posted.
	 */
	public List<Map<?, ?>> getMessages() {
		return messages;
	}

	private void accept() {
		while (true) {
			try {
				var socket = server.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			var connect = readHead(socket.getInputStream());
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			var host = connect.split(" ")[1].split(":")[0];
			try (var secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, 443, true)) {
				secure.setUseClientMode(false);
				var in = secure.getInputStream();
				for (var head = readHead(in); !head.isEmpty(); head = readHead(in))
					answer(head, in, secure.getOutputStream());
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void answer(String head, InputStream in, OutputStream out) throws IOException {
		var length = 0;
		for (var line : head.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		}
		var body = in.readNBytes(length);
		var path = head.split(" ")[1];
		String reply;
		// Every message is kept and answered with 200, unlike FCM, which rejects unregistered
		// tokens.
		if (path.endsWith("/messages:send")) {
			var message = new ObjectMapper().readValue(body, Map.class);
			messages.add((Map<?, ?>) message.get("message"));
			System.out.println("Stand-in push server received: " + message);
			// Names count from 1, as projects/p/messages/1, unlike FCM's opaque message ids.
			reply = "{\"name\":\"" + path.substring(path.indexOf("projects/"), path.lastIndexOf(':')) + "/" + messages.size() + "\"}";
		} else {
			// Any other path gets a token with its body unread, unlike Google's token endpoint,
			// which checks the assertion.
			reply = "{\"access_token\":\"standin-" + System.nanoTime() + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
		}
		var bytes = reply.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: " + bytes.length
				+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/**
	 * The request line and headers, up to the blank line; empty at the end of the stream.
	 */
	private static String readHead(InputStream in) throws IOException {
		var head = new ByteArrayOutputStream();
		for (int c = in.read(), n = 0; c != -1; c = in.read()) {
			head.write(c);
			n = c == '\n' || c == '\r' ? n + 1 : 0;
			if (n == 4)
				break;
		}
		return head.toString(StandardCharsets.US_ASCII);
	}
}
