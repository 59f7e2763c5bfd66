package j;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Dropbox SDK's DbxCredential: access token g(), refresh token j(), app key h(),
 * expiry time; toString() writes it as JSON and f_3.i(json) reads that back. The local stand-in
 * account never expires a token, so the expiry is only carried along.
 */
public class a_2 {
	public static final Reader f_3 = new Reader();

	private final String accessToken;
	private final Long expiresAt;
	private final String refreshToken;
	private final String appKey;

	public a_2(String accessToken, Long expiresAt, String refreshToken, String appKey) {
		this.accessToken = accessToken;
		this.expiresAt = expiresAt;
		this.refreshToken = refreshToken;
		this.appKey = appKey;
	}

	public String g() {
		return accessToken;
	}

	public String j() {
		return refreshToken;
	}

	public String h() {
		return appKey;
	}

	@Override
	public String toString() {
		try {
			return new JSONObject().put("access_token", accessToken).putOpt("expires_at", expiresAt)
					.putOpt("refresh_token", refreshToken).putOpt("app_key", appKey).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Reader {
		public a_2 i(String json) throws JSONException {
			JSONObject o = new JSONObject(json);
			return new a_2(o.getString("access_token"), o.has("expires_at") ? o.getLong("expires_at") : null,
					o.has("refresh_token") ? o.getString("refresh_token") : null,
					o.has("app_key") ? o.getString("app_key") : null);
		}
	}
}
