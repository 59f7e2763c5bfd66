package f;

/** Stand-in for the Dropbox SDK's DbxException: any failure of a call to the local stand-in account. */
public class j_2 extends Exception {
	public j_2(String message) {
		super(message);
	}
}
