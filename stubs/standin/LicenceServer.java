package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the licence verification server that ServerVerifier posts to
 * (https://www.verify-server.example/php/repseq2.php). It ALWAYS REFUSES: the first request
 * (piano=CQ) gets the acknowledgement "ACKtunelab", the second (piano=id, seqnum=n) gets
 * "Resp6 id", code 6 = licence number not found. It binds to the address that the setting
 * -Djdk.net.hosts.file=stubs/hosts gives the host name, port 443. Its self-signed certificate is
 * made with keytool into target/standin/ on first start; clients trust it through
 * -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 * Start it in-process with start()/stop(), or alone with its main.
 */
public final class LicenceServer {
	public static final String HOST = "www.verify-server.example";
	public static final int PORT = 443;
	public static final String PATH = "/php/repseq2.php";
	public static final File DIR = new File("target/standin");
	public static final File TRUST_STORE = new File(DIR, "truststore.p12");
	public static final String PASSWORD = "changeit";
	static final String REFUSAL_CODE = "6"; // "License number not found in database"
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		File keys = new File(DIR, "licence-server.p12");
		if (!keys.isFile() || !TRUST_STORE.isFile())
			makeKeys(keys);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// One engine now, so the JDK's TLS classes initialise before Robolectric puts its Conscrypt
		// provider first (after that they fail to initialise).
		ssl.createSSLEngine();
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.createContext(PATH, LicenceServer::handle);
		s.start();
		server = s;
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	// A self-signed certificate for HOST (server key store) and a trust store holding that certificate.
	private static void makeKeys(File keys) throws IOException, InterruptedException {
		DIR.mkdirs();
		keys.delete();
		TRUST_STORE.delete();
		File cert = new File(DIR, "licence-server.cer");
		keytool("-genkeypair", "-alias", "licence", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
				"-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool("-exportcert", "-alias", "licence", "-keystore", keys.getPath(), "-storepass", PASSWORD,
				"-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "licence", "-file", cert.getPath(), "-storetype", "PKCS12",
				"-keystore", TRUST_STORE.getPath(), "-storepass", PASSWORD);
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

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String piano = form.get("piano");
		String reply = null;
		if ("POST".equals(ex.getRequestMethod()) && piano != null)
			reply = form.containsKey("seqnum") ? "Resp" + REFUSAL_CODE + " " + piano : "ACKtunelab";
		byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(reply == null ? 400 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Licence server stand-in (always refuses) on https://" + HOST + ":" + PORT + PATH);
		Runtime.getRuntime().addShutdownHook(new Thread(LicenceServer::stop));
		Thread.currentThread().join();
	}
}
