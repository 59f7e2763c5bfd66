package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the licence verification server that ServerVerifier posts to
 * (https://www.verify-server.example/php/repseq2.php). It ALWAYS REFUSES: the first request
 * (piano=CQ) gets the acknowledgement "ACKtunelab", the second (piano=id, seqnum=n) gets
 * "Resp6 id", code 6 = licence number not found. It binds to the address that the setting
 * -Djdk.net.hosts.file=stubs/hosts gives the host name, port 443, with the keys of HttpsStandIn.
 * Start it in-process with start()/stop(), or alone with its main.
 */
public final class LicenceServer {
	public static final String HOST = "www.verify-server.example";
	public static final int PORT = 443;
	public static final String PATH = "/php/repseq2.php";
	static final String REFUSAL_CODE = "6"; // "License number not found in database"
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		HttpsServer s = HttpsStandIn.create("licence-server", PORT, HOST);
		s.createContext(PATH, LicenceServer::handle);
		s.start();
		server = s;
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = HttpsStandIn.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String piano = form.get("piano");
		String reply = null;
		if ("POST".equals(ex.getRequestMethod()) && piano != null)
			reply = form.containsKey("seqnum") ? "Resp" + REFUSAL_CODE + " " + piano : "ACKtunelab";
		byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		HttpsStandIn.reply(ex, reply == null ? 400 : 200, "text/plain; charset=UTF-8", body);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Licence server stand-in (always refuses) on https://" + HOST + ":" + PORT + PATH);
		Runtime.getRuntime().addShutdownHook(new Thread(LicenceServer::stop));
		Thread.currentThread().join();
	}
}
