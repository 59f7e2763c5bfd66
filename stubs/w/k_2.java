package w;

/** Stand-in for the Dropbox SDK's DownloadErrorException: the path is not a file or the revision is gone. */
public class k_2 extends f.j_2 {
	public k_2(String message) {
		super(message);
	}
}
