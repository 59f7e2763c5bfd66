package h;

import java.io.File;

/**
 * Stand-in for the Dropbox SDK's HTTP requestor. Instead of a connection to the service it holds
 * the local folder that plays the Dropbox account: f() gives the folder named by the system property
 * dropbox.stub.root, by default "dropbox" under java.io.tmpdir (on Android the app's cache dir).
 */
public class b_2 {
	private final File root;

	public b_2(File root) {
		this.root = root;
	}

	public static File f() {
		return new File(System.getProperty("dropbox.stub.root",
				new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
	}

	public File root() {
		return root;
	}
}
