package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Dropbox service that the Dropbox SDK (DbxClientV2, Auth) talks to: the hosts
 * www.dropbox.com, api.dropboxapi.com and content.dropboxapi.com, which the setting
 * -Djdk.net.hosts.file=stubs/hosts points at this machine, port 443, with the keys of HttpsStandIn.
 * A local folder plays the Dropbox account ("" is its root, "/a/b" a path in it); a file's time in
 * the folder is its modified time and, in hex, its revision.
 * - Sign-in: the browser page (/1/connect) grants the app at once and sends the browser back to the
 *   app (db-APPKEY://1/connect) with a code; /oauth2/token swaps the code for an access and a
 *   refresh token when the PKCE verifier matches, and a refresh token for a new access token.
 * - Files: list_folder (pages of PAGE entries, sorted by name), list_folder/continue, download
 *   (path and revision), upload (overwrite, with the client's modified time), create_folder_v2.
 *   A call with an access token that this server did not give, or that expired, is refused (401).
 * Start it in-process with start(folder)/stop(), or alone with its main (argument: the folder;
 * the class path needs the org.json classes, e.g. the android-all jar).
 */
public final class DropboxServer {
	public static final String[] HOSTS = { "api.dropboxapi.com", "content.dropboxapi.com", "www.dropbox.com" };
	public static final int PORT = 443;
	static final int PAGE = 100;
	static final long TOKEN_LIFE = 14400; // seconds
	private static final String UID = "12345";
	private static HttpsServer server;
	private static File root;
	private static final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> PKCE challenge
	private static final Map<String, Long> accessTokens = new ConcurrentHashMap<>(); // token -> expiry
	private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // token -> scope

	/** Serves the account held in folder (created on first use). */
	public static synchronized void start(File folder) throws Exception {
		root = folder;
		if (server != null)
			return;
		HttpsServer s = HttpsStandIn.create("dropbox-server", PORT, HOSTS);
		s.createContext("/1/connect", DropboxServer::connect);
		s.createContext("/oauth2/token", DropboxServer::token);
		s.createContext("/2/files/", DropboxServer::files);
		s.start();
		server = s;
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
		HttpsStandIn.reply(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// The authorisation page: the user allows the app at once; the browser goes back to the app.
	private static void connect(HttpExchange ex) throws IOException {
		Map<String, String> query = HttpsStandIn.form(ex.getRequestURI().getRawQuery());
		String challenge = HttpsStandIn.form(query.get("extra_query_params")).get("code_challenge");
		if (query.get("k") == null || query.get("state") == null || challenge == null) {
			HttpsStandIn.reply(ex, 400, "text/plain", "missing app key, state or code challenge".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String code = random();
		codes.put(code, challenge);
		ex.getResponseHeaders().set("Location", "db-" + query.get("k") + "://1/connect?oauth_token=oauth2code:"
				+ "&oauth_token_secret=" + code + "&uid=" + UID
				+ "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
		HttpsStandIn.reply(ex, 302, "text/plain", new byte[0]);
	}

	private static void token(HttpExchange ex) throws IOException {
		Map<String, String> form = HttpsStandIn.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		try {
			JSONObject out = new JSONObject().put("token_type", "bearer");
			String scope;
			if ("authorization_code".equals(form.get("grant_type"))) {
				String challenge = form.get("code") == null ? null : codes.remove(form.get("code"));
				if (challenge == null || form.get("code_verifier") == null || !challenge.equals(Base64.getUrlEncoder()
						.withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
								.digest(form.get("code_verifier").getBytes(StandardCharsets.US_ASCII))))) {
					json(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "code doesn't exist or has expired"));
					return;
				}
				String refresh = random();
				scope = "files.content.read files.content.write";
				refreshTokens.put(refresh, scope);
				out.put("refresh_token", refresh).put("uid", UID).put("account_id", "dbid:AAB" + UID);
			} else if ("refresh_token".equals(form.get("grant_type")) && refreshTokens.containsKey(form.get("refresh_token"))) {
				scope = refreshTokens.get(form.get("refresh_token"));
			} else {
				json(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "refresh token is malformed or unknown"));
				return;
			}
			String access = random();
			accessTokens.put(access, System.currentTimeMillis() + TOKEN_LIFE * 1000);
			json(ex, 200, out.put("access_token", access).put("expires_in", TOKEN_LIFE).put("scope", scope));
		} catch (JSONException | java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void files(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			Long expiry = auth == null || !auth.startsWith("Bearer ") ? null : accessTokens.get(auth.substring(7));
			if (expiry == null || expiry < System.currentTimeMillis()) {
				String tag = expiry == null ? "invalid_access_token" : "expired_access_token";
				json(ex, 401, new JSONObject().put("error_summary", tag + "/").put("error", new JSONObject().put(".tag", tag)));
				return;
			}
			String route = ex.getRequestURI().getPath().substring("/2/files/".length());
			String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
			JSONObject arg = new JSONObject(argHeader != null ? argHeader
					: new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			root.mkdirs();
			switch (route) {
			case "list_folder":
				listing(ex, arg.getString("path"), 0);
				break;
			case "list_folder/continue":
				String cursor = arg.getString("cursor");
				int sep = cursor.indexOf(':');
				listing(ex, cursor.substring(sep + 1), Integer.parseInt(cursor.substring(0, sep)));
				break;
			case "download":
				download(ex, arg.getString("path"), arg.optString("rev", null));
				break;
			case "upload":
				upload(ex, arg);
				break;
			case "create_folder_v2":
				File dir = new File(root, arg.getString("path"));
				if (dir.exists() || !dir.mkdirs())
					pathError(ex, "path", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "folder")));
				else
					json(ex, 200, new JSONObject().put("metadata", metadata(arg.getString("path"), dir)));
				break;
			default:
				HttpsStandIn.reply(ex, 404, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException | ParseException e) {
			HttpsStandIn.reply(ex, 400, "text/plain", ("Error in call: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	// A route error (409): {"error": {".tag": tag, tag: detail}}
	private static void pathError(HttpExchange ex, String tag, JSONObject detail) throws IOException, JSONException {
		json(ex, 409, new JSONObject().put("error_summary", tag + "/" + detail.getString(".tag") + "/")
				.put("error", new JSONObject().put(".tag", tag).put(tag, detail)));
	}

	private static JSONObject notFound() throws JSONException {
		return new JSONObject().put(".tag", "not_found");
	}

	// The API's time stamps: UTC, to the second
	private static SimpleDateFormat timeFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String rev(File file) {
		return String.format("%09x", file.lastModified());
	}

	private static JSONObject metadata(String path, File file) throws JSONException {
		// The SDK reads the kind of entry only from a leading ".tag".
		JSONObject m = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
				.put("id", "id:" + Integer.toHexString(path.hashCode()))
				.put("path_lower", path.toLowerCase(Locale.ROOT)).put("path_display", path);
		if (file.isDirectory())
			return m;
		return m.put("client_modified", timeFormat().format(file.lastModified()))
				.put("server_modified", timeFormat().format(file.lastModified())).put("rev", rev(file)).put("size", file.length());
	}

	private static void listing(HttpExchange ex, String path, int from) throws IOException, JSONException {
		File[] files = new File(root, path).listFiles();
		if (files == null) {
			pathError(ex, "path", notFound());
			return;
		}
		Arrays.sort(files);
		int to = Math.min(files.length, from + PAGE);
		JSONArray entries = new JSONArray();
		for (int i = from; i < to; i++)
			entries.put(metadata(path + "/" + files[i].getName(), files[i]));
		json(ex, 200, new JSONObject().put("entries", entries).put("cursor", to + ":" + path).put("has_more", to < files.length));
	}

	private static void download(HttpExchange ex, String path, String rev) throws IOException, JSONException {
		File file = new File(root, path);
		if (!file.isFile() || (rev != null && !rev.equals(rev(file)))) {
			pathError(ex, "path", notFound());
			return;
		}
		ex.getResponseHeaders().set("Dropbox-API-Result", metadata(path, file).toString());
		try (InputStream in = new FileInputStream(file)) {
			HttpsStandIn.reply(ex, 200, "application/octet-stream", in.readAllBytes());
		}
	}

	private static void upload(HttpExchange ex, JSONObject arg) throws IOException, JSONException, ParseException {
		String path = arg.getString("path");
		File file = new File(root, path), parent = file.getParentFile();
		if (file.isDirectory() || !(parent.isDirectory() || parent.mkdirs())) {
			pathError(ex, "path", new JSONObject().put("upload_session_id", random())
					.put("reason", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "folder"))));
			return;
		}
		try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
		if (arg.has("client_modified"))
			file.setLastModified(timeFormat().parse(arg.getString("client_modified")).getTime());
		json(ex, 200, metadata(path, file));
	}

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "dropbox"));
		System.out.println("Dropbox stand-in on https://" + String.join(", https://", HOSTS) + " serving " + root.getAbsolutePath());
		Runtime.getRuntime().addShutdownHook(new Thread(DropboxServer::stop));
		Thread.currentThread().join();
	}
}
