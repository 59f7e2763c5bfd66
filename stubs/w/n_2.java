package w;

import java.util.Date;

/** Stand-in for the Dropbox SDK's FileMetadata: a file entry with path c(), revision d() and modified time e(). */
public class n_2 extends d0_2 {
	private final String path;
	private final String rev;
	private final Date modified;

	n_2(String name, String path, String rev, Date modified) {
		super(name);
		this.path = path;
		this.rev = rev;
		this.modified = modified;
	}

	public String c() {
		return path;
	}

	public String d() {
		return rev;
	}

	public Date e() {
		return modified;
	}
}
