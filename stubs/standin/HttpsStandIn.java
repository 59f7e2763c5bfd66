package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * What the HTTPS stand-ins (LicenceServer, DropboxServer) share: the server on its host name, form
 * decoding, replies, and the keys: a self-signed certificate per server,
 * made with keytool into target/standin/ on first start, and one trust store holding them all, which
 * clients read through -Djavax.net.ssl.trustStore=target/standin/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit. The JVM reads that store once, so start the servers
 * before any HTTPS use.
 */
final class HttpsStandIn {
	static final File DIR = new File("target/standin");
	static final File TRUST_STORE = new File(DIR, "truststore.p12");
	static final String PASSWORD = "changeit";

	private HttpsStandIn() {
	}

	/** A server (not started) on the address of hosts[0], with the certificate of the server named name. */
	static HttpsServer create(String name, int port, String... hosts) throws Exception {
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(hosts[0]), port), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(context(name, hosts)));
		return s;
	}

	/** The fields of a form or query text (a=1&b=2); null gives none. */
	static Map<String, String> form(String text) {
		Map<String, String> form = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The TLS context of the server named name, whose certificate names hosts; its certificate is trusted. */
	private static SSLContext context(String name, String... hosts) throws Exception {
		File keys = new File(DIR, name + ".p12");
		if (!keys.isFile())
			makeKeys(keys, name, hosts);
		KeyStore ks = load(keys);
		trust(name, ks.getCertificate(name));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// One engine now, so the JDK's TLS classes initialise before Robolectric puts its Conscrypt
		// provider first (after that they fail to initialise).
		ssl.createSSLEngine();
		return ssl;
	}

	private static KeyStore load(File file) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		if (!file.isFile()) {
			ks.load(null, null);
			return ks;
		}
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return ks;
	}

	private static void trust(String alias, Certificate cert) throws Exception {
		KeyStore ts = load(TRUST_STORE);
		if (cert.equals(ts.getCertificate(alias)))
			return;
		ts.setCertificateEntry(alias, cert);
		try (OutputStream out = new FileOutputStream(TRUST_STORE)) {
			ts.store(out, PASSWORD.toCharArray());
		}
	}

	private static void makeKeys(File keys, String name, String... hosts) throws IOException, InterruptedException {
		DIR.mkdirs();
		StringBuilder san = new StringBuilder("SAN=");
		for (String host : hosts)
			san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
		keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + hosts[0], "-ext", san.toString(), "-storetype", "PKCS12",
				"-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException("keytool " + args[0] + " failed: " + out);
	}
}
