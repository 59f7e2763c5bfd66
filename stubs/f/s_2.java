package f;

/** Stand-in for the Dropbox SDK's InvalidAccessTokenException: the client holds no usable access token. */
public class s_2 extends j_2 {
	public s_2(String message) {
		super(message);
	}
}
